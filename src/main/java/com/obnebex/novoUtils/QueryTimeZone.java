/*
 * Builds a fixed list of selectable time zones, each pairing display text with a zone id. The
 * constructor declares every entry and then appends all of them to zlist in the order of the add
 * calls. getAvaliableTimeZone returns that same list. Each new instance builds its own list.
 */
package com.obnebex.novoUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryTimeZone {
	/**
	 * The list is public and mutable. getAvaliableTimeZone returns this very object, so a change
	 * made by one caller is seen by later callers on the same instance.
	 */
	public List<Zone> zlist = new ArrayList<Zone>();		
	/**
	 * Entries are declared first and appended later. The list order comes only from the add calls,
	 * so a new zone needs both a declaration and an add call placed where it should appear.
	 */
	public QueryTimeZone() {
		
		// The first argument is the label users see, with the GMT offset written into the text.
		// The offset is literal and never computed at run time. The second argument is the zone
		// id.
		Zone pacific_majuro = new Zone("Pacific/Majuro (GMT+12:00)","Pacific/Majuro");
		Zone pacific_midway = new Zone("Pacific/Midway (GMT-11:00)","Pacific/Midway");
		Zone pacific_honolulu = new Zone("Pacific/Honolulu (GMT-10:00)","Pacific/Honolulu");
		Zone america_anchorage = new Zone("America/Anchorage (GMT-8:00)","America/Anchorage");
		Zone america_los_angeles = new Zone("America/Los_Angeles (GMT-7:00)","America/Los_Angeles");
		Zone america_tijuana = new Zone("America/Tijuana (GMT-7:00)","America/Tijuana");
		Zone america_phoenix = new Zone("America/Phoenix (GMT-7:00)","America/Phoenix");
		Zone america_chihuahua = new Zone("America/Chihuahua (GMT-6:00)","America/Chihuahua");
		Zone america_denver = new Zone("America/Denver (GMT-6:00)","America/Denver");
		Zone america_costa_rica = new Zone("America/Costa_Rica (GMT-6:00)","America/Costa_Rica");
		Zone america_chicago = new Zone("America/Chicago (GMT-5:00)","America/Chicago");
		Zone america_mexico_city = new Zone("America/Mexico_City (GMT-5:00)","America/Mexico_City");
		Zone america_regina = new Zone("America/Regina (GMT-6:00)","America/Regina");
		Zone america_bogota = new Zone("America/Bogota (GMT-5:00)","America/Bogota");
		Zone america_new_york = new Zone("America/New_York (GMT-4:00)","America/New_York");
		// The label text may carry half-hour or quarter-hour offsets, such as GMT-4:30 here and
		// GMT+5:45 for Katmandu below.
		Zone america_caracas = new Zone("America/Caracas (GMT-4:30)","America/Caracas");
		Zone america_barbados = new Zone("America/Barbados (GMT-4:00)","America/Barbados");
		Zone america_halifax = new Zone("America/Halifax (GMT-3:00)","America/Halifax");
		Zone america_manaus = new Zone("America/Manaus (GMT-4:00)","America/Manaus");
		Zone america_santiago = new Zone("America/Santiago (GMT-4:00)","America/Santiago");
		Zone america_stjohns = new Zone("America/St_Johns (GMT-2:30)","America/St_Johns");
		Zone america_sao_paulo = new Zone("America/Sao_Paulo (GMT-3:00)","America/Sao_Paulo");
		Zone america_argentina_buenos_aires = new Zone("America/Argentina/Buenos_Aires (GMT-3:00)","America/Argentina/Buenos_Aires");
		Zone america_godthab = new Zone("America/Godthab (GMT-2:00)","America/Godthab");
		Zone america_montevideo = new Zone("America/Montevideo (GMT-3:00)","America/Montevideo");
		//America end
		Zone atlantic_south_georgia = new Zone("Atlantic/South_Georgia (GMT-2:00)","Atlantic/South_Georgia");
		// The Atlantic group is added as a block of three, right after America/Montevideo.
		Zone Atlantic_Azores = new Zone("Atlantic/Azores (GMT+0:00)","Atlantic/Azores");
		Zone Atlantic_Cape_Verde = new Zone("Atlantic/Cape_Verde (GMT-1:00)","Atlantic/Cape_Verde");
		//Europe
		Zone africa_casablanca = new Zone("Africa/Casablanca (GMT+1:00)","Africa/Casablanca");
		// This group of European and African entries ends with Europe/Moscow in the add calls.
		Zone europe_london = new Zone("Europe/London (GMT+1:00)","Europe/London");
		Zone europe_amsterdam = new Zone("Europe/Amsterdam (GMT+2:00)","Europe/Amsterdam");
		Zone europe_belgrade = new Zone("Europe/Belgrade (GMT+2:00)","Europe/Belgrade");
		Zone europe_brussels = new Zone("Europe/Brussels (GMT+2:00)","Europe/Brussels");
		Zone europe_sarajevo = new Zone("Europe/Sarajevo (GMT+2:00)","Europe/Sarajevo");		
		Zone africa_windhoek = new Zone("Africa/Windhoek (GMT+1:00)","Africa/Windhoek");
		Zone africa_brazzaville = new Zone("Africa/Brazzaville (GMT+2:00)","Africa/Brazzaville");
		Zone asia_amman = new Zone("Asia/Amman (GMT+3:00)","Asia/Amman");		
		Zone europe_athens = new Zone("Europe/Athens (GMT+3:00)","Europe/Athens");
		Zone asia_beirut = new Zone("Asia/Beirut (GMT+3:00)","Asia/Beirut");
		Zone africa_cairo = new Zone("Africa/Cairo (GMT+2:00)","Africa/Cairo");
		Zone europe_helsinki = new Zone("Europe/Helsinki (GMT+3:00)","Europe/Helsinki");
		Zone asia_jerusalem = new Zone("Asia/Jerusalem (GMT+3:00)","Asia/Jerusalem");
		Zone europe_minsk = new Zone("Europe/Minsk (GMT+3:00)","Europe/Minsk");
		Zone africa_harare = new Zone("Africa/Harare (GMT+2:00)","Africa/Harare");
		Zone asia_baghdad = new Zone("Asia/Baghdad (GMT+3:00)","Asia/Baghdad");
		Zone europe_moscow = new Zone("Europe/Moscow (GMT+4:00)","Europe/Moscow");
		//end
		Zone asia_kuwait = new Zone("Asia/Kuwait (GMT+3:00)","Asia/Kuwait");
		// This Middle East and Asia group begins in the list with Asia/Kuwait.
		Zone africa_nairobi = new Zone("Africa/Nairobi (GMT+3:00)","Africa/Nairobi");
		Zone asia_tehran = new Zone("Asia/Tehran (GMT+4:30)","Asia/Tehran");
		Zone asia_baku = new Zone("Asia/Baku (GMT+5:00)","Asia/Baku");
		Zone asia_tbilisi = new Zone("Asia/Tbilisi (GMT+4:00)","Asia/Tbilisi");
		Zone asia_yerevan = new Zone("Asia/Yerevan (GMT+4:00)","Asia/Yerevan");
		Zone asia_dubai = new Zone("Asia/Dubai (GMT+4:00)","Asia/Dubai");
		Zone asia_kabul = new Zone("Asia/Kabul (GMT+4:30)","Asia/Kabul");
		Zone asia_karachi = new Zone("Asia/Karachi (GMT+5:00)","Asia/Karachi");
		Zone asia_oral = new Zone("Asia/Oral (GMT+5:00)","Asia/Oral");
		Zone asia_yekaterinburg = new Zone("Asia/Yekaterinburg (GMT+6:00)","Asia/Yekaterinburg");
		Zone asia_calcutta = new Zone("Asia/Calcutta (GMT+5:30)","Asia/Calcutta");
		Zone asia_colomob = new Zone("Asia/Colombo (GMT+5:30)","Asia/Colombo");
		Zone asia_katmandu = new Zone("Asia/Katmandu (GMT+5:45)","Asia/Katmandu");
		Zone asia_almaty = new Zone("Asia/Almaty (GMT+6:00)","Asia/Almaty");
		Zone asia_rangoon = new Zone("Asia/Rangoon (GMT+6:30)","Asia/Rangoon");
		Zone asia_krasnoyarsk = new Zone("Asia/Krasnoyarsk (GMT+8:00)","Asia/Krasnoyarsk");
		Zone asia_bangkok = new Zone("Asia/Bangkok (GMT+7:00)","Asia/Bangkok");
		Zone asia_shanghai = new Zone("Asia/Shanghai (GMT+8:00)","Asia/Shanghai");
		Zone asia_hong_kong = new Zone("Asia/Hong_Kong (GMT+8:00)","Asia/Hong_Kong");
		Zone asia_irkutsk = new Zone("Asia/Irkutsk (GMT+9:00)","Asia/Irkutsk");
		Zone asia_kuala_lumpur = new Zone("Asia/Kuala_Lumpur (GMT+8:00)","Asia/Kuala_Lumpur");
		Zone australia_perth = new Zone("Australia/Perth (GMT+8:00)","Australia/Perth");
		Zone asia_taipei = new Zone("Asia/Taipei (GMT+8:00)","Asia/Taipei");
		Zone asia_seoul = new Zone("Asia/Seoul (GMT+9:00)","Asia/Seoul");
		Zone asia_tokyo = new Zone("Asia/Tokyo (GMT+9:00)","Asia/Tokyo");
		
		// Although declared apart from the Asia group, this entry is added directly after
		// Asia/Tokyo.
		Zone asia_yakutsk = new Zone("Asia/Yakutsk (GMT+10:00)","Asia/Yakutsk");
		//Australia
		Zone australia_adelaide = new Zone("Australia/Adelaide (GMT+9:30)","Australia/Adelaide");
		// The Australia group sits in the list between Asia/Yakutsk and Asia/Vladivostok.
		Zone australia_darwin = new Zone("Australia/Darwin (GMT+9:30)","Australia/Darwin");
		Zone australia_brisbane = new Zone("Australia/Brisbane (GMT+10:00)","Australia/Brisbane");
		Zone australia_hobart = new Zone("Australia/Hobart (GMT+10:00)","Australia/Hobart");
		Zone australia_sydney = new Zone("Australia/Sydney (GMT+10:00)","Australia/Sydney");
		//end
		Zone asia_vladivostok = new Zone("Asia/Vladivostok (GMT+11:00)","Asia/Vladivostok");
		// This final group ends the list with Pacific/Tongatapu as the last element.
		Zone pacific_guam = new Zone("Pacific/Guam (GMT+10:00)","Pacific/Guam");
		Zone Asia_Magadan = new Zone("Asia/Magadan (GMT+12:00)","Asia/Magadan");
		Zone Pacific_Auckland = new Zone("Pacific/Auckland (GMT+12:00)","Pacific/Auckland");
		Zone Pacific_Fiji = new Zone("Pacific/Fiji (GMT+12:00)","Pacific/Fiji");
		Zone Pacific_Tongatapu = new Zone("Pacific/Tongatapu (GMT+13:00)","Pacific/Tongatapu");
		
		// Each line adds five entries. This line and the next four build the first block, which
		// opens with the Pacific/Majuro (GMT+12:00) label and then runs through the America zones
		// to America/Montevideo.
		zlist.add(pacific_majuro);zlist.add(pacific_midway);zlist.add(pacific_honolulu);zlist.add(america_anchorage);zlist.add(america_los_angeles);
		zlist.add(america_tijuana);zlist.add(america_phoenix);zlist.add(america_chihuahua);zlist.add(america_denver);zlist.add(america_costa_rica);
		zlist.add(america_chicago);zlist.add(america_mexico_city);zlist.add(america_regina);zlist.add(america_bogota);zlist.add(america_new_york);
		zlist.add(america_caracas);zlist.add(america_barbados);zlist.add(america_halifax);zlist.add(america_manaus);zlist.add(america_santiago);
		zlist.add(america_stjohns);zlist.add(america_sao_paulo);zlist.add(america_argentina_buenos_aires);zlist.add(america_godthab);zlist.add(america_montevideo);
		
		// These three Atlantic entries follow the America block in the list.
		zlist.add(atlantic_south_georgia);zlist.add(Atlantic_Azores);zlist.add(Atlantic_Cape_Verde);
		
		// This line and the next three add the European and African block, from Africa/Casablanca
		// to Europe/Moscow.
		zlist.add(africa_casablanca);zlist.add(europe_london);zlist.add(europe_amsterdam);zlist.add(europe_belgrade);zlist.add(europe_brussels);
		zlist.add(europe_sarajevo);zlist.add(africa_windhoek);zlist.add(africa_brazzaville);zlist.add(asia_amman);zlist.add(europe_athens);
		zlist.add(asia_beirut);zlist.add(africa_cairo);zlist.add(europe_helsinki);zlist.add(asia_jerusalem);zlist.add(europe_minsk);
		zlist.add(africa_harare);zlist.add(asia_baghdad);zlist.add(europe_moscow);
		
		// This line and the next five add the Asia block, from Asia/Kuwait to Asia/Yakutsk, in the
		// order written.
		zlist.add(asia_kuwait);zlist.add(africa_nairobi);zlist.add(asia_tehran);zlist.add(asia_baku);zlist.add(asia_tbilisi);
		zlist.add(asia_yerevan);zlist.add(asia_dubai);zlist.add(asia_kabul);zlist.add(asia_karachi);zlist.add(asia_oral);
		zlist.add(asia_yekaterinburg);zlist.add(asia_calcutta);zlist.add(asia_colomob);zlist.add(asia_katmandu);zlist.add(asia_almaty);
		zlist.add(asia_rangoon);zlist.add(asia_krasnoyarsk);zlist.add(asia_bangkok);zlist.add(asia_shanghai);zlist.add(asia_hong_kong);
		zlist.add(asia_irkutsk);zlist.add(asia_kuala_lumpur);zlist.add(australia_perth);zlist.add(asia_taipei);zlist.add(asia_seoul);
		zlist.add(asia_tokyo);zlist.add(asia_yakutsk);
		
		// The Australia block is added between the Asia block and the closing Pacific block.
		zlist.add(australia_adelaide);zlist.add(australia_darwin);zlist.add(australia_brisbane);zlist.add(australia_hobart);zlist.add(australia_sydney);
		
		// These adds close the list. Tongatapu is appended last and therefore sits at the final
		// index.
		zlist.add(asia_vladivostok);zlist.add(pacific_guam);zlist.add(Asia_Magadan);zlist.add(Pacific_Auckland);zlist.add(Pacific_Fiji);
		zlist.add(Pacific_Tongatapu);
	}

	/**
	 * Returns the field itself rather than a copy. Its order is exactly the order of the add calls
	 * in the constructor.
	 */
	public List<Zone> getAvaliableTimeZone(){
		return zlist;
	}

	/**
	 * A static nested class, so a Zone can be created without a QueryTimeZone instance.
	 */
	public static class Zone{
		/**
		 * The label shown to users, for example "Asia/Tokyo (GMT+9:00)".
		 */
		public String display;
		/**
		 * The zone id, for example "Asia/Tokyo". In every entry above, it equals the display text
		 * before the space and offset.
		 */
		public String value;
		/**
		 * Both fields are public and not final, so they can be changed after construction.
		 */
		public Zone(String display, String value) {
			this.display = display;
			this.value = value;
		}		
	}
}
