/*
 * Plain holder for one pair of enter and exit people counts.
 */
package com.obnebex.novods.widget.hikvision_camera;

public class HikvisionCount {
    public int enter; //人流入
    public int exit; //人流出
}
