/*
 * Formats and parses dates with SimpleDateFormat, mostly in Canadian French and upper-cased for
 * display. It normalises dates by round-tripping them through a pattern that drops the unwanted
 * fields. Day comparisons such as isToday rely on removeTimeFromDate giving midnight in the
 * default time zone for both sides.
 */
package com.dralanor.valritra.technical.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper
{

    public static final SimpleDateFormat yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

    public static String formatForDisplay(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE 'le' d MMMM", Locale.CANADA_FRENCH);
        // Example: a Wednesday the 5th of March gives "MERCREDI LE 5 MARS", since upper-casing
        // also covers the quoted literal.
        return dateFormat.format(date).toUpperCase();
    }

    public static Date parseDateAndTime(String stringDateTime) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses 24-hour HH and the default time zone. Text that fails to match from its start
        // throws ParseException, and trailing text after the seconds is ignored.
        return df.parse(stringDateTime);
    }

    public static Date parseDate(String stringDate) throws ParseException
    {
        return yyyy_MM_dd.parse(stringDate);
    }

    public static Date addDays(Date dateAndTime, int numberOfDays)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(dateAndTime);
        // Calendar carries over month and year boundaries, so the last day of a month plus one
        // gives the first of the next. A negative count goes back.
        c.add(Calendar.DATE, numberOfDays);
        return c.getTime();
    }

    public static Date removeTimeFromDate(Date dateAndTime)
    {
        String yyyy_MM_dd = DateHelper.yyyy_MM_dd.format(dateAndTime);
        Date date = null;
        try
        {
            // Parsing the date-only text gives midnight of that day in the default time zone. The
            // text just formatted always matches the same pattern.
            date = DateHelper.yyyy_MM_dd.parse(yyyy_MM_dd);
        }
        catch (ParseException e)
        {
            // cannot happen.
        }
        return date;
    }

    public static String formatWeekday(Date date, int lettersToShow, Locale locale)
    {
        String formattedString = formatWeekday(date, locale);
        // Truncates only when the name is longer than lettersToShow, adding a period: a Wednesday
        // in Canadian French with 3 gives "MER.". lettersToShow must not be negative, or substring
        // throws.
        if (lettersToShow < formattedString.length())
        {
            formattedString = formattedString.substring(0, lettersToShow) + ".";
        }
        return formattedString;
    }

    public static String formatWeekday(Date date, Locale locale)
    {
        return new SimpleDateFormat("EEEE", locale).format(date).toUpperCase();
    }

    public static String formatDateAndMonth(Date date, int monthLettersToShow, Locale locale)
    {
        String day = new SimpleDateFormat("d", locale).format(date);
        String month = new SimpleDateFormat("MMMM", locale).format(date).toUpperCase();
        // The day is not zero-padded, so a result looks like "5 JANV." when monthLettersToShow is
        // 4.
        if (month.length() > monthLettersToShow)
        {
            month = month.substring(0, monthLettersToShow) + ".";
        }

        return day + " " + month;
    }

    public static String formatTime24h(Date time)
    {
        // The quoted H is a literal, so 14:05 becomes "14H05". Hours are not zero-padded.
        SimpleDateFormat dateFormat = new SimpleDateFormat("H'H'mm", Locale.CANADA_FRENCH);
        return dateFormat.format(time);
    }

    public static Date removeDate(Date dateAndTime)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("H'H'mm", Locale.CANADA_FRENCH);
        Date date = null;
        try
        {
            // The round trip keeps only hour and minute. Parsing fills the missing fields from the
            // epoch day, 1 January 1970, in the default time zone, so seconds are dropped.
            date = dateFormat.parse(dateFormat.format(dateAndTime));
        }
        catch (ParseException e)
        {
            // cannot happen.
        }
        return date;
    }

    public static boolean isToday(Date date)
    {
        // Both sides are truncated to midnight, so any time on the current local day matches.
        return getToday().equals(removeTimeFromDate(date));
    }

    public static Date getToday()
    {
        return removeTimeFromDate(new Date());
    }


}
