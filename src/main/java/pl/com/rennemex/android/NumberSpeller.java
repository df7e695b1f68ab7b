package pl.com.rennemex.android;

/**
 * Whole numbers in words, as a document prints its amount to pay.
 */
public final class NumberSpeller
{
	private static final String[] UNITS = {"", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem", "osiem", "dziewięć"};
	private static final String[] TEENS = {"dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście", "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"};
	private static final String[] TENS = {"", "", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt", "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt"};
	private static final String[] HUNDREDS = {"", "sto", "dwieście", "trzysta", "czterysta", "pięćset", "sześćset", "siedemset", "osiemset", "dziewięćset"};
	/**
	 * For each group of three digits: the form after 1, after 2-4 (but not 12-14), and the rest.
	 */
	private static final String[][] GROUPS = {
			{"", "", ""},
			{"tysiąc", "tysiące", "tysięcy"},
			{"milion", "miliony", "milionów"},
			{"miliard", "miliardy", "miliardów"},
			{"bilion", "biliony", "bilionów"},
			{"biliard", "biliardy", "biliardów"},
			{"trylion", "tryliony", "trylionów"}};

	/**
	 * The number in Polish words, e.g. 1234 gives "jeden tysiąc dwieście trzydzieści cztery".
	 */
	public static String spellInPolish(long number)
	{
		if (number == 0)
			return("zero");
		StringBuilder words = new StringBuilder();
		if (number < 0)
			words.append("minus ");
		String result = "";
		int group = 0;
		// Math.abs of Long.MIN_VALUE stays negative, so the digits are taken as negatives.
		long rest = number;
		while (rest != 0)
		{
			int triple = (int) Math.abs(rest % 1000);
			rest /= 1000;
			if (triple != 0)
				result = spellTriple(triple) + groupName(group, triple) + " " + result;
			group++;
		}
		return(words.append(result.trim().replaceAll(" +", " ")).toString());
	}

	private static String spellTriple(int n)
	{
		int tens = (n % 100) / 10;
		return(HUNDREDS[n / 100] + " " + (tens == 1 ? TEENS[n % 10] : TENS[tens] + " " + UNITS[n % 10]) + " ");
	}

	private static String groupName(int group, int n)
	{
		if (group == 0)
			return("");
		int lastTwo = n % 100;
		int last = n % 10;
		if (n == 1)
			return(GROUPS[group][0]);
		if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14))
			return(GROUPS[group][1]);
		return(GROUPS[group][2]);
	}
}
