/*
 * Plain holder for one time zone entry's GMT label, display value and id.
 */
package com.obnebex.novoUtils;

public class TimeZoneObject {
    public String GMT;
    public String value;
    public String id;
}
