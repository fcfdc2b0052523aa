/*
 * Maps the SIM card's country, or a dial code inside an account string, to rows of a fixed table
 * of dial code, ISO code and display name, and formats the table as list text. Each lookup scans
 * the table in order and stops at the first match. Several rows share a dial code (+1, +7), so
 * dial-code lookups return the earliest of them. Indexes from getDefaultSelect and accountTOSelect
 * match the order of the strings countryZipCodeCopy appends.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class PhoneCountry 
{
	/**
	 * Each row is {dial code with leading '+', upper-case two-letter ISO code, display name}; row
	 * order defines every selection index, so inserting or reordering rows shifts indexes callers
	 * hold.
	 */
	private static String[][] countryArray={{"+93",       "AF","阿富汗"},
			{"+355",     "AL","阿尔巴尼亚"},	
			{"+213",     "DZ","阿尔及利亚"},
			{"+376",		  "AD","安道尔共和国"},
			{"+244",      "AO","安哥拉"},
		

			{"+54",	  "AR","阿根廷"},
			{"+374",			  "AM","亚美尼亚"},
			{"+61",			  "AU","澳大利亚"},
			
			{"+43","AT","奥地利"},
			{"+994","AZ","阿塞拜疆"},
			{"+973","BH","巴林"},		
			{"+880","BD","孟加拉国"},
			{"+375",			  "BY","白俄罗斯"},
			{"+32",		      "BE","比利时"},
			{"+501","BZ","伯利兹"},
			{"+229","BJ","贝宁"},
			{"+591",	"BO","玻利维亚"},
			{"+267",			  "BW","博茨瓦纳"},
			{"+55",	"BR","巴西"},
			{"+673",			  "BN","文莱"},
			{"+359",			  "BG","保加利亚"},
			{"+226",	"BF","布基纳法索"},
			{"+95",	"MM","缅甸"},
			{"+257",			  "BI","布隆迪"},
			{"+855",	"KH","柬埔寨"},
			{"+237",	"CM","喀麦隆"},		
			{"+1",	"CA","加拿大"},
			{"+235",	"TD","乍得"},
			{"+56",			  "CL","智利"},		
			{"+86",	"CN","中国"},
			{"+57",			  "CO","哥伦比亚"},
			{"+242",			  "CG","刚果"},
			{"+682",			  "CK","库克群岛"},
			{"+506",		  "CR","哥斯达黎加"},
			{"+53",			  "CU","古巴"},		
			{"+357",			  "CY","塞浦路斯"},
			{"+420",			  "CZ","捷克"},
			{"+45",			  "DK","丹麦"},
			{"+253",		  "DJ","吉布提   "},
			{"+593",		"EC","厄瓜多尔"},
			{"+20",		"EG","埃及"},
			{"+503",		  "SV","萨尔瓦多"},
			{"+372",		  "EE","爱沙尼亚"},
			{"+251",	"ET","埃塞俄比亚"},				
			{"+679",			  "FJ","斐济"},
			{"+358",			  "FI","芬兰"},
			{"+33",			  "FR","法国"},
			{"+689",		  "PF","法属玻利尼西亚"},
			{"+220",			  "GM","冈比亚"},
			{"+995",			  "GE","格鲁吉亚"},
			{"+49",			  "DE","德国"},
			{"+233",			  "GH","加纳"},
			{"+350",			  "GI","直布罗陀"},
			{"+30",			  "GR","希腊"},
			{"+502",				"GT","危地马拉"},
			{"+224",			  "GN","几内亚"},
			{"+509",			  "HT","海地"},
			{"+504",		  "HN","洪都拉斯"},			
			{"+852",			  "HK","香港"},
			{"+36",			  "HU","匈牙利"},
			{"+91",			  "IN","印度"},
			{"+62",			  "ID","印度尼西亚"},
			{"+98",			  "IR","伊朗"},
			{"+964",			  "IQ","伊拉克"},
			{"+353",			  "IE","爱尔兰"},
			{"+972",			   "IL","以色列"},
			{"+39",			  "IT","意大利"},
			{"+81",			  "JP","日本"},
			{"+962",			   "JO","约旦"},			
			{"+7",		 "KZ","哈萨克斯坦"},
			{"+254",			  "KE","肯尼亚"},
			{"+996",		"KG","吉尔吉斯坦"},
			{"+856",		  "LA","老挝"},
			{"+371",		  "LV","拉脱维亚"},
			{"+961",		  "LB","黎巴嫩"},
			{"+266",			  "LS","莱索托"},
			{"+231",			  "LR","利比里亚"},
			{"+218",			  "LY","利比亚"},
			{"+423",			  "LI","列支敦士登"},
			{"+370",			  "LT","立陶宛"},
			{"+352",			  "LU","卢森堡"},
			{"+853",			  "MO","澳门"},
			{"+389",			  "MK","马其顿文"},
			{"+261",			  "MG","马达加斯加"},
			{"+265",			  "MW","马拉维"},
			{"+60",			  "MY","马来西亚"},
			{"+960",			  "MV","马尔代夫"},
			{"+223",			  "ML","马里"},
			{"+356",			  "MT","马耳他"},
			
			
			{"+230",		  "MU","毛里求斯"},
			{"+52",		  "MX","墨西哥"},
			{"+373",			  "MD","摩尔多瓦"},
			{"+377",			  "MC","摩纳哥"},
			{"+976",		"MN","蒙古"},
			{"+212",			  "MA","摩洛哥"},
			{"+258",			  "MZ","莫桑比克"},
			{"+264",			  "NA","纳米比亚"},
			{"+674",			  "NR","瑙鲁"},
			{"+977",			  "NP","尼泊尔"},
			{"+31",			  "NL","荷兰"},
			{"+64",			  "NZ","新西兰"},
			{"+505",			  "NI","尼加拉瓜"},
			{"+227",			  "NE","尼日尔"},
			{"+234",			  "NG","尼日利亚"},
			{"+850",			  "KP","朝鲜"},
			{"+47",			  "NO","挪威"},
			{"+968",			  "OM","阿曼"},
			{"+92",			  "PK","巴基斯坦"},
			{"+507",			  "PA","巴拿马"},
			{"+675",	"PG","巴布亚新几内亚"},
			{"+595",			  "PY","巴拉圭"},
			{"+51",			  "PE","秘鲁"},
			{"+63",			  "PH","菲律宾"},
			{"+48",			  "PL","波兰"},
			{"+351",			  "PT","葡萄牙"},
			{"+1",			  "PR","波多黎各"},
			{"+974",			  "QA","卡塔尔"},
			{"+40",			  "RO","罗马尼亚"},
			{"+7",			  "RU","俄罗斯"},
			{"+378",			  "SM","圣马力诺"},
			{"+239",			  "ST","圣多美和普林西比"},
			{"+966",		   "SA","沙特阿拉伯"},
			{"+221",			  "SN","塞内加尔"},
			{"+232",			  "SL","塞拉利昂"},
			{"+65",			  "SG","新加坡"},
			{"+421",		  "SK","斯洛伐克"},
			{"+386",		  "SI","斯洛文尼亚"},
			{"+677",		  "SB","所罗门群岛"},
			{"+252",		  "SO","索马里"},
			{"+27",			  "ZA","南非"},
			{"+82",	    	  "KR","韩国"},			
			{"+34",		"ES","西班牙"},
			{"+94",			  "LK","斯里兰卡"},
			{"+290",		  "SH","圣赫勒拿"},
			{"+249",			  "SD","苏丹"},
			{"+597",			  "SR","苏里南"},
			{"+268",			  "SZ","斯威士兰"},
			{"+46",			  "SE","瑞典"},
			{"+41",			  "CH","瑞士"},			
			{"+963",			  "SY","叙利亚"},
			{"+886",			  "TW","台湾省"},
			{"+992",		  "TJ","塔吉克斯坦"},
			{"+255",	  "TZ","坦桑尼亚"},
			{"+66",			  "TH","泰国"},
			{"+228",			  "TG","多哥"},
			{"+676",			  "TO","汤加"},
			{"+216",			  "TN","突尼斯"},
			{"+90",			  "TR","土耳其"},
			{"+993",		  "TM","土库曼斯坦"},
			{"+971",		  "AE","阿拉伯联合酋长国"},			
			{"+256",		  "UG","乌干达"},			
			{"+44",			  "GB","英国"},
			{"+380",			  "UA","乌克兰"},			
			{"+598",			  "UY","乌拉圭"},			
			{"+1",			  "US","美国"},			
			{"+998",		"UZ","乌兹别克斯坦"},			
			{"+58",			  "VE","委内瑞拉"},
			{"+84",			  "VN","越南"},		
			{"+967",			  "YE","也门"},
			{"+260",			  "ZM","赞比亚"},
			{"+263",			  "ZW","津巴布韦"}
			
	};
	
	/**
	 * Returns the SIM ISO code only when it appears in the table, otherwise an empty string.
	 */
	public static String GetCountryZipCode(Context context){
		//获取手机所在国家的sim国家名缩写
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Upper-casing matches the table's ISO column; trimming is applied inside each comparison.
		String simCountry =  telephonyManager.getSimCountryIso().toUpperCase();

		for(int i=0;i<countryArray.length;i++){
			if(countryArray[i][1].equals(simCountry.trim())){
				return countryArray[i][1];
			}
		}
		return "";
	}

	/**
	 * Drops the '+' and parses the rest, e.g. SIM "gb" matches row GB "+44" and yields 44; an
	 * unmatched country falls back to 86.
	 */
	public static int getLocalCode(Context context){
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		//获取手机所在国家的sim国家名缩写
		String simCountry =  telephonyManager.getSimCountryIso().toUpperCase();
		for(int i=0;i<countryArray.length;i++){
			if(countryArray[i][1].equals(simCountry.trim())){
				return Integer.parseInt(countryArray[i][0].substring(1));
			}
		}
		return 86;
	}
	
	/**
	 * Returns the SIM country's table index, or 0, the first row, when nothing matches.
	 */
	public static int getDefaultSelect(Context context){
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		//获取手机所在国家的sim国家名缩写
		String simCountry =  telephonyManager.getSimCountryIso().toUpperCase();

		for(int i=0;i<countryArray.length;i++){
			if(countryArray[i][1].equals(simCountry.trim())){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Parses characters 1 to 4 of the account as a decimal dial code, so the account needs at
	 * least five characters with digits there, or substring or parseInt throws. Example:
	 * "+0086..." gives "0086", then 86, then "+86", which matches row CN. Leading zeros vanish, so
	 * "+0001..." matches CA, the first +1 row, never PR or US; no match returns 0.
	 */
	public static int accountTOSelect(String account){
		
		String dialCode = "+" + (Integer.parseInt(account.substring(1,5)));
		
		for(int i=0;i<countryArray.length;i++){
			if(countryArray[i][0].equals(dialCode.trim())){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Appends one string per row, in table order, to the list without clearing it. For example
	 * "+1" is padded to "+1  " and gives "(+1  ) " plus the name column, while "+355" already has
	 * four characters and is left as is.
	 */
	static void countryZipCodeCopy(ArrayList<String> listArray){
		
		for(int i=0;i<countryArray.length;i++){
			
			String zip = countryArray[i][0];
			int     len = zip.length();
			// Pad the dialing code to four characters
			while(len<4)
			{
				  zip= zip + " ";
				  len++;
			}
			listArray.add("(" + zip + ") " + countryArray[i][2]);	
		}	
	}
}
