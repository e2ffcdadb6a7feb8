/*
 * Holds one process-wide table of countries keyed by two-letter code. Each entry carries a
 * three-letter code, a nation code, an English name and a Korean name. The table starts empty and
 * only init fills it. Init also sets a static flag that decides whether names are read in Korean
 * or English, so it must run before getNationCode, getSortedCountriesList or getCountryName give
 * useful results. getSortedCountriesList copies the table into a list ordered by the active name,
 * and getNationCode looks up one entry and passes its nation code through FdrUtil.onlyNumber.
 */
package com.miritor.cmn;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Countries {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null; the instance holds
	 * an empty map until init is called on it.
	 */
	private static Countries instance = new Countries();
	
	/**
	 * Every caller gets this same object, so the map and the effect of init are shared by all of
	 * them; the private constructor below leaves this method as the only way to reach the table.
	 */
	public static Countries getInstance() {
		return instance;
	}
	private Countries() {}
	
	/**
	 * One row of the table. The three code fields are public and any holder can reassign them. The
	 * two names are private: outside code can read them only through getCountryName, which picks
	 * one by the shared flag, while the enclosing class's comparator reads them directly.
	 */
	public static class Country {
		public String countryCode;
		public String countryIso3;
		/**
		 * Kept as written in init, which may include a space between digit groups, for example "1
		 * 684"; reading this field directly gives that raw text, while getNationCode hands it
		 * through FdrUtil.onlyNumber first.
		 */
		public String nationCode;
		private String countryNameE;
		private String countryNameK;
		
		/**
		 * Stores the arguments as given with no checks; init always passes non-null strings, which
		 * getSortedCountriesList depends on because its comparator calls compareTo on the names.
		 */
		public Country(String countryCode, String countryIso3, String nationCode, String countryNameE, String countryNameK) {
			this.countryCode = countryCode;
			this.countryIso3 = countryIso3;
			this.nationCode = nationCode;
			this.countryNameE = countryNameE;
			this.countryNameK = countryNameK;
		}
		
		/**
		 * Reads the static flag at call time, not at construction, so the same object returns its
		 * English name before init and its Korean name after init("KR"); a later init with any
		 * other locale code switches it back to English.
		 */
		public String getCountryName() {
			return isKor ? countryNameK : countryNameE;
		}
		/**
		 * Lists the Korean name before the English one, the reverse of the constructor's argument
		 * order; a null field would appear as the text "null", since StringBuilder.append writes
		 * that for a null String.
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("countryCode=").append(countryCode);
			buf.append(", countryIso3=").append(countryIso3);
			buf.append(", nationCode=").append(nationCode);
			buf.append(", countryNameK=").append(countryNameK);
			buf.append(", countryNameE=").append(countryNameE);
			
			return buf.toString();
		}
	}
	
	/**
	 * Keyed by each Country's countryCode, as put by init. Lookups are exact and case-sensitive,
	 * so "kr" finds nothing where "KR" does. The map is public and mutable, and entries that other
	 * code adds or removes here show up in both getNationCode and getSortedCountriesList.
	 */
	public HashMap<String,Country> countries = new HashMap<String,Country>();
	
	/**
	 * Static, so it is shared by every Country rather than stored per entry. It stays false,
	 * meaning English names, until init sets it, and init sets it on every call, so the last call
	 * decides the language.
	 */
	private static boolean isKor = false;
	
	/**
	 * Builds a new list from the map's values, so sorting it and later changing it leave the map's
	 * contents untouched, though the Country objects inside are the same ones the map holds.
	 */
	public List<Country> getSortedCountriesList() {
		List<Country> ret = new LinkedList<Country>(countries.values());
		
		// Collections.sort is stable, so entries whose chosen names are equal keep the order in
		// which the map's values were iterated.
		Collections.sort(ret, new Comparator<Country>() {
			public int compare(Country arg1, Country arg2) {
				String cname1,cname2;
				// Picks the same name getCountryName would return. It reads the flag on every
				// comparison, so the order follows whatever the flag holds while the sort runs.
				if (isKor) {
					cname1 = arg1.countryNameK;
					cname2 = arg2.countryNameK;
				} else {
					cname1 = arg1.countryNameE;
					cname2 = arg2.countryNameE;
				}
				// String.compareTo orders by UTF-16 code unit, not by locale collation, so case
				// and punctuation count. "Burma (Myanmar)" precedes "Burundi" because 'm' is less
				// than 'u', and "Guinea" precedes "Guinea-Bissau" because a name that is a prefix
				// of another comes first. A null name would throw NullPointerException here.
				return cname1.compareTo(cname2);
			}
		});
		// Each call sorts a fresh copy, so two calls on either side of an init that switches
		// language return different orders.
		return ret;
	}
	/**
	 * Looks the code up exactly as given; keys such as "KR" are stored in upper case and no case
	 * conversion happens here. An unknown code, a lowercase code, or any code asked for before
	 * init fills the map leaves ret null, and null is returned without calling FdrUtil.onlyNumber.
	 */
	public String getNationCode(String countryCodeUpper) {
		String ret = null;
		// HashMap.get returns null for a missing key, and also for a null argument, since init
		// never stores a null key; either way the branch below is skipped.
		Country cont = countries.get(countryCodeUpper);
		if(cont != null) {
			// The stored value may hold a space, e.g. "1 684" for AS, and callers receive what
			// this call returns for it rather than the field itself; a plain value such as "82"
			// for KR goes through the same call.
			ret = FdrUtil.onlyNumber(cont.nationCode);
		}
		return ret;
	}
	
	/**
	 * Fills the shared map, then sets the language flag. Each row replaces any entry with the same
	 * key, so calling init again leaves one entry per code rather than duplicates, and only the
	 * flag can change. The map is not cleared first, so entries added by other code survive a
	 * repeat call. Neither the map nor the flag is guarded by any lock.
	 */
	public void init(String localeCode) {
		Country c;
		// Every row builds a Country and stores it under its own countryCode, so the key always
		// equals the first constructor argument; changing a countryCode here changes the key as
		// well.
		c = new Country("AF", "AFG", "93", "Afghanistan", "아프가니스탄");	countries.put(c.countryCode, c);
		c = new Country("AL", "ALB", "355", "Albania", "알바니아");	countries.put(c.countryCode, c);
		c = new Country("DZ", "DZA", "213", "Algeria", "알제리");	countries.put(c.countryCode, c);
		// Nation codes in this table are not unique and some contain a space: "1 684" here, "1"
		// for CA, US and PR, and "61" for AU, CX and CC. So a nation code cannot be mapped back to
		// a single country.
		c = new Country("AS", "ASM", "1 684", "American Samoa", "아메리칸 사모아");	countries.put(c.countryCode, c);
		c = new Country("AD", "AND", "376", "Andorra", "안도라");	countries.put(c.countryCode, c);
		c = new Country("AO", "AGO", "244", "Angola", "앙골라");	countries.put(c.countryCode, c);
		c = new Country("AI", "AIA", "1 264", "Anguilla", "안길라");	countries.put(c.countryCode, c);
		// Shares "672" with NF further down; both stay separate entries because the key is the
		// two-letter code, not the nation code.
		c = new Country("AQ", "ATA", "672", "Antarctica", "남극");	countries.put(c.countryCode, c);
		c = new Country("AG", "ATG", "1 268", "Antigua and Barbuda", "앤티가 바부다");	countries.put(c.countryCode, c);
		c = new Country("AR", "ARG", "54", "Argentina", "아르헨티나");	countries.put(c.countryCode, c);
		c = new Country("AM", "ARM", "374", "Armenia", "아르메니아");	countries.put(c.countryCode, c);
		c = new Country("AW", "ABW", "297", "Aruba", "아루바");	countries.put(c.countryCode, c);
		c = new Country("AU", "AUS", "61", "Australia", "오스트레일리아");	countries.put(c.countryCode, c);
		c = new Country("AT", "AUT", "43", "Austria", "오스트리아");	countries.put(c.countryCode, c);
		c = new Country("AZ", "AZE", "994", "Azerbaijan", "아제르바이잔");	countries.put(c.countryCode, c);
		c = new Country("BS", "BHS", "1 242", "Bahamas", "바하마");	countries.put(c.countryCode, c);
		c = new Country("BH", "BHR", "973", "Bahrain", "바레인");	countries.put(c.countryCode, c);
		c = new Country("BD", "BGD", "880", "Bangladesh", "방글라데시");	countries.put(c.countryCode, c);
		c = new Country("BB", "BRB", "1 246", "Barbados", "바베이도스");	countries.put(c.countryCode, c);
		c = new Country("BY", "BLR", "375", "Belarus", "벨라루스");	countries.put(c.countryCode, c);
		c = new Country("BE", "BEL", "32", "Belgium", "벨기에");	countries.put(c.countryCode, c);
		c = new Country("BZ", "BLZ", "501", "Belize", "벨리즈");	countries.put(c.countryCode, c);
		c = new Country("BJ", "BEN", "229", "Benin", "베냉");	countries.put(c.countryCode, c);
		c = new Country("BM", "BMU", "1 441", "Bermuda", "버뮤다");	countries.put(c.countryCode, c);
		c = new Country("BT", "BTN", "975", "Bhutan", "부탄");	countries.put(c.countryCode, c);
		c = new Country("BO", "BOL", "591", "Bolivia", "볼리비아");	countries.put(c.countryCode, c);
		c = new Country("BA", "BIH", "387", "Bosnia and Herzegovina", "보스니아 - 헤르체고비나");	countries.put(c.countryCode, c);
		c = new Country("BW", "BWA", "267", "Botswana", "보츠와나");	countries.put(c.countryCode, c);
		c = new Country("BR", "BRA", "55", "Brazil", "브라질");	countries.put(c.countryCode, c);
		c = new Country("VG", "VGB", "1 284", "British Virgin Islands", "영국령 버진 아일랜드");	countries.put(c.countryCode, c);
		c = new Country("BN", "BRN", "673", "Brunei", "브루나이");	countries.put(c.countryCode, c);
		c = new Country("BG", "BGR", "359", "Bulgaria", "불가리아");	countries.put(c.countryCode, c);
		c = new Country("BF", "BFA", "226", "Burkina Faso", "부르키나파소");	countries.put(c.countryCode, c);
		c = new Country("MM", "MMR", "95", "Burma (Myanmar)", "버마 (미얀마)");	countries.put(c.countryCode, c);
		c = new Country("BI", "BDI", "257", "Burundi", "부룬디");	countries.put(c.countryCode, c);
		c = new Country("KH", "KHM", "855", "Cambodia", "캄보디아");	countries.put(c.countryCode, c);
		c = new Country("CM", "CMR", "237", "Cameroon", "카메룬");	countries.put(c.countryCode, c);
		c = new Country("CA", "CAN", "1", "Canada", "캐나다");	countries.put(c.countryCode, c);
		c = new Country("CV", "CPV", "238", "Cape Verde", "카보베르데");	countries.put(c.countryCode, c);
		c = new Country("KY", "CYM", "1 345", "Cayman Islands", "케이맨 제도");	countries.put(c.countryCode, c);
		c = new Country("CF", "CAF", "236", "Central African Republic", "중앙 아프리카 공화국");	countries.put(c.countryCode, c);
		c = new Country("TD", "TCD", "235", "Chad", "차드");	countries.put(c.countryCode, c);
		c = new Country("CL", "CHL", "56", "Chile", "칠레");	countries.put(c.countryCode, c);
		c = new Country("CN", "CHN", "86", "China", "중국");	countries.put(c.countryCode, c);
		c = new Country("CX", "CXR", "61", "Christmas Island", "크리스마스 섬");	countries.put(c.countryCode, c);
		c = new Country("CC", "CCK", "61", "Cocos (Keeling) Islands", "코코스제도");	countries.put(c.countryCode, c);
		c = new Country("CO", "COL", "57", "Colombia", "콜롬비아");	countries.put(c.countryCode, c);
		c = new Country("KM", "COM", "269", "Comoros", "코모로스");	countries.put(c.countryCode, c);
		c = new Country("CK", "COK", "682", "Cook Islands", "쿡 제도");	countries.put(c.countryCode, c);
		c = new Country("CR", "CRC", "506", "Costa Rica", "코스타리카");	countries.put(c.countryCode, c);
		c = new Country("HR", "HRV", "385", "Croatia", "크로아티아");	countries.put(c.countryCode, c);
		c = new Country("CU", "CUB", "53", "Cuba", "쿠바");	countries.put(c.countryCode, c);
		c = new Country("CY", "CYP", "357", "Cyprus", "키프로스");	countries.put(c.countryCode, c);
		c = new Country("CZ", "CZE", "420", "Czech Republic", "체코 공화국");	countries.put(c.countryCode, c);
		c = new Country("CD", "COD", "243", "Democratic Republic of the Congo", "콩고 민주 공화국");	countries.put(c.countryCode, c);
		c = new Country("DK", "DNK", "45", "Denmark", "덴마크");	countries.put(c.countryCode, c);
		c = new Country("DJ", "DJI", "253", "Djibouti", "지부티");	countries.put(c.countryCode, c);
		c = new Country("DM", "DMA", "1 767", "Dominica", "도미니카");	countries.put(c.countryCode, c);
		c = new Country("DO", "DOM", "1 809", "Dominican Republic", "도미니카 공화국");	countries.put(c.countryCode, c);
		c = new Country("EC", "ECU", "593", "Ecuador", "에콰도르");	countries.put(c.countryCode, c);
		c = new Country("EG", "EGY", "20", "Egypt", "이집트");	countries.put(c.countryCode, c);
		c = new Country("SV", "SLV", "503", "El Salvador", "엘살바도르");	countries.put(c.countryCode, c);
		c = new Country("GQ", "GNQ", "240", "Equatorial Guinea", "적도 기니");	countries.put(c.countryCode, c);
		c = new Country("ER", "ERI", "291", "Eritrea", "에리트레아");	countries.put(c.countryCode, c);
		c = new Country("EE", "EST", "372", "Estonia", "에스토니아");	countries.put(c.countryCode, c);
		c = new Country("ET", "ETH", "251", "Ethiopia", "에티오피아");	countries.put(c.countryCode, c);
		c = new Country("FK", "FLK", "500", "Falkland Islands", "포클랜드 제도");	countries.put(c.countryCode, c);
		c = new Country("FO", "FRO", "298", "Faroe Islands", "페로제도");	countries.put(c.countryCode, c);
		c = new Country("FJ", "FJI", "679", "Fiji", "피지");	countries.put(c.countryCode, c);
		c = new Country("FI", "FIN", "358", "Finland", "핀란드");	countries.put(c.countryCode, c);
		c = new Country("FR", "FRA", "33", "France", "프랑스");	countries.put(c.countryCode, c);
		c = new Country("PF", "PYF", "689", "French Polynesia", "프랑스령 폴리네시아");	countries.put(c.countryCode, c);
		c = new Country("GA", "GAB", "241", "Gabon", "가봉");	countries.put(c.countryCode, c);
		c = new Country("GM", "GMB", "220", "Gambia", "감비아");	countries.put(c.countryCode, c);
		c = new Country("GE", "GEO", "995", "Georgia", "그루지야");	countries.put(c.countryCode, c);
		c = new Country("DE", "DEU", "49", "Germany", "독일");	countries.put(c.countryCode, c);
		c = new Country("GH", "GHA", "233", "Ghana", "가나");	countries.put(c.countryCode, c);
		c = new Country("GI", "GIB", "350", "Gibraltar", "지브롤터");	countries.put(c.countryCode, c);
		c = new Country("GR", "GRC", "30", "Greece", "그리스");	countries.put(c.countryCode, c);
		c = new Country("GL", "GRL", "299", "Greenland", "그린란드");	countries.put(c.countryCode, c);
		c = new Country("GD", "GRD", "1 473", "Grenada", "그레나다");	countries.put(c.countryCode, c);
		c = new Country("GU", "GUM", "1 671", "Guam", "괌");	countries.put(c.countryCode, c);
		c = new Country("GT", "GTM", "502", "Guatemala", "과테말라");	countries.put(c.countryCode, c);
		c = new Country("GN", "GIN", "224", "Guinea", "기니");	countries.put(c.countryCode, c);
		c = new Country("GW", "GNB", "245", "Guinea-Bissau", "기니 비사우");	countries.put(c.countryCode, c);
		c = new Country("GY", "GUY", "592", "Guyana", "가이아나");	countries.put(c.countryCode, c);
		c = new Country("HT", "HTI", "509", "Haiti", "아이티");	countries.put(c.countryCode, c);
		c = new Country("VA", "VAT", "39", "Holy See (Vatican City)", "바티칸");	countries.put(c.countryCode, c);
		c = new Country("HN", "HND", "504", "Honduras", "온두라스");	countries.put(c.countryCode, c);
		c = new Country("HK", "HKG", "852", "Hong Kong", "홍콩");	countries.put(c.countryCode, c);
		c = new Country("HU", "HUN", "36", "Hungary", "헝가리");	countries.put(c.countryCode, c);
		c = new Country("IS", "ISL", "354", "Iceland", "아이슬란드");	countries.put(c.countryCode, c);
		c = new Country("IN", "IND", "91", "India", "인도");	countries.put(c.countryCode, c);
		c = new Country("ID", "IDN", "62", "Indonesia", "인도네시아");	countries.put(c.countryCode, c);
		c = new Country("IR", "IRN", "98", "Iran", "이란");	countries.put(c.countryCode, c);
		c = new Country("IQ", "IRQ", "964", "Iraq", "이라크");	countries.put(c.countryCode, c);
		c = new Country("IE", "IRL", "353", "Ireland", "아일랜드");	countries.put(c.countryCode, c);
		// Carries "44", the same nation code as GB below.
		c = new Country("IM", "IMN", "44", "Isle of Man", "맨섬");	countries.put(c.countryCode, c);
		c = new Country("IL", "ISR", "972", "Israel", "이스라엘");	countries.put(c.countryCode, c);
		c = new Country("IT", "ITA", "39", "Italy", "이탈리아");	countries.put(c.countryCode, c);
		c = new Country("CI", "CIV", "225", "Ivory Coast", "상아 해안");	countries.put(c.countryCode, c);
		c = new Country("JM", "JAM", "1 876", "Jamaica", "자메이카");	countries.put(c.countryCode, c);
		c = new Country("JP", "JPN", "81", "Japan", "일본");	countries.put(c.countryCode, c);
		c = new Country("JO", "JOR", "962", "Jordan", "요르단");	countries.put(c.countryCode, c);
		// Carries "7", the same nation code as RU; getNationCode gives the same answer for "KZ"
		// and "RU".
		c = new Country("KZ", "KAZ", "7", "Kazakhstan", "카자흐스탄");	countries.put(c.countryCode, c);
		c = new Country("KE", "KEN", "254", "Kenya", "케냐");	countries.put(c.countryCode, c);
		c = new Country("KI", "KIR", "686", "Kiribati", "키리바시");	countries.put(c.countryCode, c);
		c = new Country("KW", "KWT", "965", "Kuwait", "쿠웨이트");	countries.put(c.countryCode, c);
		c = new Country("KG", "KGZ", "996", "Kyrgyzstan", "키르기스스탄");	countries.put(c.countryCode, c);
		c = new Country("LA", "LAO", "856", "Laos", "라오스");	countries.put(c.countryCode, c);
		c = new Country("LV", "LVA", "371", "Latvia", "라트비아");	countries.put(c.countryCode, c);
		c = new Country("LB", "LBN", "961", "Lebanon", "레바논");	countries.put(c.countryCode, c);
		c = new Country("LS", "LSO", "266", "Lesotho", "레소토");	countries.put(c.countryCode, c);
		c = new Country("LR", "LBR", "231", "Liberia", "라이베리아");	countries.put(c.countryCode, c);
		c = new Country("LY", "LBY", "218", "Libya", "리비아");	countries.put(c.countryCode, c);
		c = new Country("LI", "LIE", "423", "Liechtenstein", "리히텐슈타인");	countries.put(c.countryCode, c);
		c = new Country("LT", "LTU", "370", "Lithuania", "리투아니아");	countries.put(c.countryCode, c);
		c = new Country("LU", "LUX", "352", "Luxembourg", "룩셈부르크");	countries.put(c.countryCode, c);
		c = new Country("MO", "MAC", "853", "Macau", "마카오");	countries.put(c.countryCode, c);
		c = new Country("MK", "MKD", "389", "Macedonia", "마케도니아");	countries.put(c.countryCode, c);
		c = new Country("MG", "MDG", "261", "Madagascar", "마다가스카르");	countries.put(c.countryCode, c);
		c = new Country("MW", "MWI", "265", "Malawi", "말라위");	countries.put(c.countryCode, c);
		c = new Country("MY", "MYS", "60", "Malaysia", "말레이시아");	countries.put(c.countryCode, c);
		c = new Country("MV", "MDV", "960", "Maldives", "몰디브");	countries.put(c.countryCode, c);
		c = new Country("ML", "MLI", "223", "Mali", "말리");	countries.put(c.countryCode, c);
		c = new Country("MT", "MLT", "356", "Malta", "몰타");	countries.put(c.countryCode, c);
		c = new Country("MH", "MHL", "692", "Marshall Islands", "마샬 군도");	countries.put(c.countryCode, c);
		c = new Country("MR", "MRT", "222", "Mauritania", "모리 타니");	countries.put(c.countryCode, c);
		c = new Country("MU", "MUS", "230", "Mauritius", "모리셔스");	countries.put(c.countryCode, c);
		c = new Country("YT", "MYT", "262", "Mayotte", "마요티");	countries.put(c.countryCode, c);
		c = new Country("MX", "MEX", "52", "Mexico", "멕시코");	countries.put(c.countryCode, c);
		c = new Country("FM", "FSM", "691", "Micronesia", "미크로네시아");	countries.put(c.countryCode, c);
		c = new Country("MD", "MDA", "373", "Moldova", "몰도바");	countries.put(c.countryCode, c);
		c = new Country("MC", "MCO", "377", "Monaco", "모나코");	countries.put(c.countryCode, c);
		c = new Country("MN", "MNG", "976", "Mongolia", "몽골");	countries.put(c.countryCode, c);
		c = new Country("ME", "MNE", "382", "Montenegro", "몬테네그로");	countries.put(c.countryCode, c);
		c = new Country("MS", "MSR", "1 664", "Montserrat", "몬트세라트");	countries.put(c.countryCode, c);
		c = new Country("MA", "MAR", "212", "Morocco", "모로코");	countries.put(c.countryCode, c);
		c = new Country("MZ", "MOZ", "258", "Mozambique", "모잠비크");	countries.put(c.countryCode, c);
		c = new Country("NA", "NAM", "264", "Namibia", "나미비아");	countries.put(c.countryCode, c);
		c = new Country("NR", "NRU", "674", "Nauru", "나우루");	countries.put(c.countryCode, c);
		c = new Country("NP", "NPL", "977", "Nepal", "네팔");	countries.put(c.countryCode, c);
		c = new Country("NL", "NLD", "31", "Netherlands", "네덜란드");	countries.put(c.countryCode, c);
		c = new Country("AN", "ANT", "599", "Netherlands Antilles", "네덜란드령 안틸레스");	countries.put(c.countryCode, c);
		c = new Country("NC", "NCL", "687", "New Caledonia", "뉴 칼레도니아");	countries.put(c.countryCode, c);
		c = new Country("NZ", "NZL", "64", "New Zealand", "뉴질랜드");	countries.put(c.countryCode, c);
		c = new Country("NI", "NIC", "505", "Nicaragua", "니카라과");	countries.put(c.countryCode, c);
		c = new Country("NE", "NER", "227", "Niger", "니제르");	countries.put(c.countryCode, c);
		c = new Country("NG", "NGA", "234", "Nigeria", "나이지리아");	countries.put(c.countryCode, c);
		c = new Country("NU", "NIU", "683", "Niue", "니우에");	countries.put(c.countryCode, c);
		c = new Country("NF", "NFK", "672", "Norfolk Island", "노퍽 섬");	countries.put(c.countryCode, c);
		c = new Country("KP", "PRK", "850", "North Korea", "북한");	countries.put(c.countryCode, c);
		c = new Country("MP", "MNP", "1 670", "Northern Mariana Islands", "북마리아나 제도");	countries.put(c.countryCode, c);
		c = new Country("NO", "NOR", "47", "Norway", "노르웨이");	countries.put(c.countryCode, c);
		c = new Country("OM", "OMN", "968", "Oman", "오만");	countries.put(c.countryCode, c);
		c = new Country("PK", "PAK", "92", "Pakistan", "파키스탄");	countries.put(c.countryCode, c);
		c = new Country("PW", "PLW", "680", "Palau", "팔라우");	countries.put(c.countryCode, c);
		c = new Country("PA", "PAN", "507", "Panama", "파나마");	countries.put(c.countryCode, c);
		c = new Country("PG", "PNG", "675", "Papua New Guinea", "파푸아 뉴기니");	countries.put(c.countryCode, c);
		c = new Country("PY", "PRY", "595", "Paraguay", "파라과이");	countries.put(c.countryCode, c);
		c = new Country("PE", "PER", "51", "Peru", "페루");	countries.put(c.countryCode, c);
		c = new Country("PH", "PHL", "63", "Philippines", "필리핀");	countries.put(c.countryCode, c);
		c = new Country("PN", "PCN", "870", "Pitcairn Islands", "핏케언 제도");	countries.put(c.countryCode, c);
		c = new Country("PL", "POL", "48", "Poland", "폴란드");	countries.put(c.countryCode, c);
		c = new Country("PT", "PRT", "351", "Portugal", "포르투갈");	countries.put(c.countryCode, c);
		c = new Country("PR", "PRI", "1", "Puerto Rico", "푸에르 토리코");	countries.put(c.countryCode, c);
		c = new Country("QA", "QAT", "974", "Qatar", "카타르");	countries.put(c.countryCode, c);
		c = new Country("CG", "COG", "242", "Republic of the Congo", "콩고 공화국");	countries.put(c.countryCode, c);
		c = new Country("RO", "ROU", "40", "Romania", "루마니아");	countries.put(c.countryCode, c);
		c = new Country("RU", "RUS", "7", "Russia", "러시아");	countries.put(c.countryCode, c);
		c = new Country("RW", "RWA", "250", "Rwanda", "르완다");	countries.put(c.countryCode, c);
		c = new Country("BL", "BLM", "590", "Saint Barthelemy", "생 바르텔르미");	countries.put(c.countryCode, c);
		c = new Country("SH", "SHN", "290", "Saint Helena", "세인트 헬레나");	countries.put(c.countryCode, c);
		c = new Country("KN", "KNA", "1 869", "Saint Kitts and Nevis", "세인트 키츠 네비스");	countries.put(c.countryCode, c);
		c = new Country("LC", "LCA", "1 758", "Saint Lucia", "세인트 루시아");	countries.put(c.countryCode, c);
		c = new Country("MF", "MAF", "1 599", "Saint Martin", "생 마르탱");	countries.put(c.countryCode, c);
		c = new Country("PM", "SPM", "508", "Saint Pierre and Miquelon", "세인트 피에르 미케롱");	countries.put(c.countryCode, c);
		c = new Country("VC", "VCT", "1 784", "Saint Vincent and the Grenadines", "세인트 빈센트 그레나딘");	countries.put(c.countryCode, c);
		c = new Country("WS", "WSM", "685", "Samoa", "사모아");	countries.put(c.countryCode, c);
		c = new Country("SM", "SMR", "378", "San Marino", "산마리노");	countries.put(c.countryCode, c);
		c = new Country("ST", "STP", "239", "Sao Tome and Principe", "상투메 프린시페");	countries.put(c.countryCode, c);
		c = new Country("SA", "SAU", "966", "Saudi Arabia", "사우디 아라비아");	countries.put(c.countryCode, c);
		c = new Country("SN", "SEN", "221", "Senegal", "세네갈");	countries.put(c.countryCode, c);
		c = new Country("RS", "SRB", "381", "Serbia", "세르비아");	countries.put(c.countryCode, c);
		c = new Country("SC", "SYC", "248", "Seychelles", "세이셸");	countries.put(c.countryCode, c);
		c = new Country("SL", "SLE", "232", "Sierra Leone", "시에라 리온");	countries.put(c.countryCode, c);
		c = new Country("SG", "SGP", "65", "Singapore", "싱가포르");	countries.put(c.countryCode, c);
		c = new Country("SK", "SVK", "421", "Slovakia", "슬로바키아");	countries.put(c.countryCode, c);
		c = new Country("SI", "SVN", "386", "Slovenia", "슬로베니아");	countries.put(c.countryCode, c);
		c = new Country("SB", "SLB", "677", "Solomon Islands", "솔로몬 제도");	countries.put(c.countryCode, c);
		c = new Country("SO", "SOM", "252", "Somalia", "소말리아");	countries.put(c.countryCode, c);
		c = new Country("ZA", "ZAF", "27", "South Africa", "남아 프리카 공화국");	countries.put(c.countryCode, c);
		// This row is an ordinary entry; init does not consult it when deciding the language,
		// which depends only on the localeCode argument.
		c = new Country("KR", "KOR", "82", "South Korea", "대한민국");	countries.put(c.countryCode, c);
		c = new Country("ES", "ESP", "34", "Spain", "스페인");	countries.put(c.countryCode, c);
		c = new Country("LK", "LKA", "94", "Sri Lanka", "스리랑카");	countries.put(c.countryCode, c);
		c = new Country("SD", "SDN", "249", "Sudan", "수단");	countries.put(c.countryCode, c);
		c = new Country("SR", "SUR", "597", "Suriname", "수리남");	countries.put(c.countryCode, c);
		c = new Country("SZ", "SWZ", "268", "Swaziland", "스와질랜드");	countries.put(c.countryCode, c);
		c = new Country("SE", "SWE", "46", "Sweden", "스웨덴");	countries.put(c.countryCode, c);
		c = new Country("CH", "CHE", "41", "Switzerland", "스위스");	countries.put(c.countryCode, c);
		c = new Country("SY", "SYR", "963", "Syria", "시리아");	countries.put(c.countryCode, c);
		c = new Country("TW", "TWN", "886", "Taiwan", "대만");	countries.put(c.countryCode, c);
		c = new Country("TJ", "TJK", "992", "Tajikistan", "타지키스탄");	countries.put(c.countryCode, c);
		c = new Country("TZ", "TZA", "255", "Tanzania", "탄자니아");	countries.put(c.countryCode, c);
		c = new Country("TH", "THA", "66", "Thailand", "태국");	countries.put(c.countryCode, c);
		c = new Country("TL", "TLS", "670", "Timor-Leste", "동티모르");	countries.put(c.countryCode, c);
		c = new Country("TG", "TGO", "228", "Togo", "토고");	countries.put(c.countryCode, c);
		c = new Country("TK", "TKL", "690", "Tokelau", "토켈라우");	countries.put(c.countryCode, c);
		c = new Country("TO", "TON", "676", "Tonga", "통가");	countries.put(c.countryCode, c);
		c = new Country("TT", "TTO", "1 868", "Trinidad and Tobago", "트리니다드토바고");	countries.put(c.countryCode, c);
		c = new Country("TN", "TUN", "216", "Tunisia", "튀니지");	countries.put(c.countryCode, c);
		c = new Country("TR", "TUR", "90", "Turkey", "터키");	countries.put(c.countryCode, c);
		c = new Country("TM", "TKM", "993", "Turkmenistan", "투르크메 니스탄");	countries.put(c.countryCode, c);
		c = new Country("TC", "TCA", "1 649", "Turks and Caicos Islands", "터크스 케이 커스 제도");	countries.put(c.countryCode, c);
		c = new Country("TV", "TUV", "688", "Tuvalu", "투발루");	countries.put(c.countryCode, c);
		c = new Country("UG", "UGA", "256", "Uganda", "우간다");	countries.put(c.countryCode, c);
		c = new Country("UA", "UKR", "380", "Ukraine", "우크라이나");	countries.put(c.countryCode, c);
		c = new Country("AE", "ARE", "971", "United Arab Emirates", "아랍 에미리트");	countries.put(c.countryCode, c);
		c = new Country("GB", "GBR", "44", "United Kingdom", "영국");	countries.put(c.countryCode, c);
		c = new Country("US", "USA", "1", "United States", "미국");	countries.put(c.countryCode, c);
		c = new Country("UY", "URY", "598", "Uruguay", "우루과이");	countries.put(c.countryCode, c);
		// In English mode this row sorts first among the names beginning with "U": its second
		// letter 'S' is uppercase (0x53), while every other such name here has a lowercase second
		// letter, such as 'g' (0x67) in "Uganda".
		c = new Country("VI", "VIR", "1 340", "US Virgin Islands", "미국령 버진 아일랜드");	countries.put(c.countryCode, c);
		c = new Country("UZ", "UZB", "998", "Uzbekistan", "우즈 베키스탄");	countries.put(c.countryCode, c);
		c = new Country("VU", "VUT", "678", "Vanuatu", "바누아투");	countries.put(c.countryCode, c);
		c = new Country("VE", "VEN", "58", "Venezuela", "베네수엘라");	countries.put(c.countryCode, c);
		c = new Country("VN", "VNM", "84", "Vietnam", "베트남");	countries.put(c.countryCode, c);
		c = new Country("WF", "WLF", "681", "Wallis and Futuna", "월리스 푸투나");	countries.put(c.countryCode, c);
		c = new Country("YE", "YEM", "967", "Yemen", "예멘 아랍 공화국");	countries.put(c.countryCode, c);
		c = new Country("ZM", "ZMB", "260", "Zambia", "잠비아");	countries.put(c.countryCode, c);
		c = new Country("ZW", "ZWE", "263", "Zimbabwe", "짐바브웨");	countries.put(c.countryCode, c);
		
		// Runs after the rows, so the flag changes only once the table is full. Calling equals on
		// the constant returns false for a null localeCode instead of throwing, and the match is
		// exact: "KR" selects Korean, while "kr", "ko" or "ko_KR" leave English.
		isKor = "KR".equals(localeCode);
	}
	
}
