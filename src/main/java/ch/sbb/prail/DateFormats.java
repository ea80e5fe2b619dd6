package ch.sbb.prail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date formats of the app. The server's dates are ISO 8601, e.g. "2015-03-01T09:00:00Z":
 * written in UTC, read with any offset ("Z" or "+01:00"). All others show local time.
 * SimpleDateFormat is not thread-safe: the server date methods below are synchronized.
 */
public final class DateFormats
{
	public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	static
	{
		SERVER_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Text of the date picker fields, parsed back when the choice is confirmed: "01.03.2015 10:15"
	 */
	public static final SimpleDateFormat DATEPICKER_DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static final SimpleDateFormat BOOKING_DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static final SimpleDateFormat BOOKING_DATE_NO_HOURS = new SimpleDateFormat("dd.MM.yyyy");

	public static final SimpleDateFormat AUTOSERVICE_DATE = new SimpleDateFormat("dd.MM.yyyy");

	private static final SimpleDateFormat DAY = new SimpleDateFormat("EE");

	private static final SimpleDateFormat LONG_DAY = new SimpleDateFormat("EEEE");

	private static final SimpleDateFormat MONTH = new SimpleDateFormat("d. MMM");

	private static final SimpleDateFormat LONG_MONTH = new SimpleDateFormat("d. MMMM");

	private DateFormats()
	{
		throw new AssertionError("Uninstantiable utility class");
	}

	public static synchronized String to_server_date_format(long timestamp)
	{
		return SERVER_DATE_FORMAT.format(new Date(timestamp));
	}

	public static synchronized Date parse_from_server_date(String date) throws ParseException
	{
		return SERVER_DATE_FORMAT.parse(date);
	}

	/**
	 * Short weekday, e.g. "Mo."
	 */
	public static String to_day_format(Date date)
	{
		return DAY.format(date);
	}

	/**
	 * Weekday, e.g. "Montag"
	 */
	public static String to_longday_format(Date date)
	{
		return LONG_DAY.format(date);
	}

	/**
	 * Day and short month, e.g. "1. Mär."
	 */
	public static String to_month_format(Date date)
	{
		return MONTH.format(date);
	}

	/**
	 * Day and month, e.g. "1. März"
	 */
	public static String to_longmonth_format(Date date)
	{
		return LONG_MONTH.format(date);
	}
}
