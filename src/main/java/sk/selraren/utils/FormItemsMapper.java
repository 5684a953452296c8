/*
 * Translates the Slovak labels shown in the search form into the values sent to the server, using
 * one fixed table built per instance. Storage creates a mapper on each getSearchParams call and
 * maps every saved label through getParam.
 */
package sk.selraren.utils;

import java.util.HashMap;
import java.util.Map;

public class FormItemsMapper {
	
	private Map<String, String> params;
	
	public FormItemsMapper() {
		params = new HashMap<String, String>();
		// Destination names map to URL path segments; keys must match the labels exactly,
		// including case and diacritics.
		params.put("Albánsko", "/albansko");
		params.put("Bulharsko", "/bulharsko");
		params.put("Chorvátsko", "/chorvatsko");
		params.put("Čierna hora", "/cierna-hora");
		params.put("Cyprus", "/cyprus");
		params.put("Dominikánska republika", "/dominikanska");
		params.put("Egypt", "/egypt");
		params.put("Emiráty", "/emiraty");
		params.put("Francúzsko", "/francuzsko");
		params.put("Grécko", "/grecko");
		params.put("Izrael", "/izrael");
		params.put("Jamajka", "/jamajka");
		params.put("Kapverdy", "/kapverdy");
		params.put("Kuba", "/kuba");
		params.put("Keňa", "/kena");
		params.put("Maledivy", "/maledivy");
		params.put("Malta", "/malta");
		params.put("Mexiko", "/mexiko");
		params.put("Španielsko", "/spanielsko");
		params.put("Srí Lanka", "/sri-lanka");
		params.put("Taliansko", "/taliansko");
		params.put("Tanzánia", "/tanzania");
		params.put("Thajsko", "/thajsko");
		params.put("Tunisko", "/tunisko");
		params.put("Turecko", "/turecko");
		
		// Star strings map to their count, e.g. "***" gives "3".
		params.put("*", "1");
		params.put("**", "2");
		params.put("***", "3");
		params.put("****", "4");
		params.put("*****", "5");
		
		// Board labels and, below, transport labels map to fixed codes.
		params.put("bez stravy", "0");
		params.put("raňajky", "1");
		params.put("polpenzia", "5");
		params.put("plná penzia", "7");
		params.put("all inclusive", "15");
		
		params.put("letecky z Bratislavy", "BTS");
		params.put("letecky z Košíc", "KSC");
		params.put("letecky zo Sliača", "SLD");
		params.put("letecky z Popradu", "TAT");
		params.put("letecky z Viedne", "VIE");
		params.put("letecky z Prahy", "PRG");
		params.put("autobusom", "BUS");
		params.put("individuálnou dopravou", "IND");
		
		// Stay lengths map to night ranges written as low-high.
		params.put("najviac 5 nocí", "0-5");
		params.put("1 týždeň", "6-8");
		params.put("10 až 12 nocí", "9-13");
		params.put("2 týždne", "14-16");
		params.put("viac ako 2 týždne", "17-63");
	}
	
	public String getParam(String key) {
		
		// Unknown or empty labels give an empty string instead of null, so Storage's joined lists
		// keep their positions.
		String value = params.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

}
