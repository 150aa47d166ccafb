/*
 * Turns a raw map of schedule data into Day objects, each holding a parsed date and its list of
 * Show entries, and pulls an ad banner URL out of the same map. Parsing is lazy: getDays builds
 * the list on its first call, and getDaysBetween and getToday both go through getDays, so they
 * also trigger the parse. The "ads" entry is read during that same pass, so getBannerUrl returns
 * null until some day accessor has run. After parsing, the raw map is dropped and every later call
 * reuses the cached day list.
 */
package com.dralanor.valritra.model;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.dralanor.valritra.technical.helper.DateHelper;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Schedule {
    public static final String BANNER = "banner";
    public static final String URL = "url";
    public static final String ADS = "ads";
    private static final String TAG = Schedule.class.getSimpleName();
    /**
     * Raw input, read by a date string per day plus an "ads" key; parseDayList sets it to null
     * once it has run.
     */
    private Map<String, Object> data;
    private List<Day> days;
    private String bannerUrl;

    public List<Day> getDays() {
        // A null list means the data has not been parsed yet; once built, the list is cached and
        // returned as is, even when empty.
        if (days == null) {
            parseDayList();
        }
        return days;
    }

    @SuppressWarnings("unchecked")
    private void parseDayList() {
        days = Lists.newArrayList();
        for (Map.Entry<String, ?> unparsedDay : data.entrySet()) {
            try {
                if (ADS.equals(unparsedDay.getKey())) {
                    parseAds((Map.Entry<String, Map<String, Map<String, String>>>) unparsedDay);
                } else {
                    days.add(parseDay((Map.Entry<String, List<Map>>) unparsedDay));
                }
            } catch (ParseException e) {
                Log.e(TAG, "could not parse schedule", e);
            }
        }
        // the raw data is no longer needed once parsed
        data = null;
    }

    private void parseAds(Map.Entry<String, Map<String, Map<String, String>>> unparsedAds) {
        // Follows value, then the "banner" map, then its "url" string; bannerUrl stays null when
        // the data holds no "ads" entry.
        bannerUrl = unparsedAds.getValue().get(BANNER).get(URL);
    }

    private Day parseDay(Map.Entry<String, List<Map>> unparsedDay) throws ParseException {
        List<Show> parsedShowList = Lists.newArrayList();
        for (Map unparsedShow : unparsedDay.getValue()) {
            parsedShowList.add(parseShow(unparsedShow));
        }
        // The map key is the day's date string; shows are parsed first, so a bad show date aborts
        // the day before the key is read.
        Date date = DateHelper.parseDate(unparsedDay.getKey());
        return new Day(date, parsedShowList);
    }

    private Show parseShow(Map unparsedShow) throws ParseException {
        Show show = new Show();

        show.titre = (String) unparsedShow.get("titre");
        show.sous_titre = (String) unparsedShow.get("sous-titre");
        show.image = (String) unparsedShow.get("image");
        show.type = (String) unparsedShow.get("type");
        show.description = (String) unparsedShow.get("description");
        // showId arrives as text and is stored as an Integer; when the key is absent, showId stays
        // null and getShowId returns absent.
        String showIdText = (String) unparsedShow.get("showId");
        if (showIdText != null) {
            show.showId = Integer.parseInt(showIdText);
        }
        show.date = DateHelper.parseDateAndTime((String) unparsedShow.get("dateandtime"));

        return show;
    }

    public List<Day> getDaysBetween(final Date lowerBound, final Date upperBound) {
        Collection<Day> filteredCollection = Collections2.filter(getDays(), new Predicate<Day>() {
            @Override
            public boolean apply(Day day) {
                Date date = day.getDate();
                // Both bounds are inclusive: with days A, B and C, where lowerBound equals A's
                // date and upperBound equals C's, all three pass. Equality is exact to the
                // millisecond, so a bound one second off a day's date drops that day.
                return (date.after(lowerBound) && date.before(upperBound)) || date.equals(lowerBound) || date.equals(upperBound);
            }
        });

        // Collections2.filter returns a live view, so the result is copied into a new list that
        // does not follow later changes to the day list.
        return Lists.newArrayList(filteredCollection);
    }

    public Optional<Day> getToday() {
        // Returns the first day in list order that DateHelper.isToday accepts; when no day
        // matches, the Optional is absent.
        for (Day day : getDays()) {
            if (DateHelper.isToday(day.getDate())) {
                return Optional.of(day);
            }
        }

        return Optional.fromNullable(null);
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    /**
     * One schedule entry; parseShow sets its fields directly, and the Optional getters return
     * absent for any key missing from the raw map.
     */
    public static class Show {
        private String titre;
        private String image;
        private Date date;
        private String sous_titre;
        private String type;
        private Integer showId;
        private String description;

        public String getTitle() {
            return titre;
        }

        public Optional<String> getSubtTitle() {
            return Optional.fromNullable(sous_titre);
        }

        public Optional<String> getImage() {
            return Optional.fromNullable(image);
        }

        public Date getDate() {
            return date;
        }

        public Optional<String> getType() {
            return Optional.fromNullable(type);
        }

        public Optional<Integer> getShowId() {
            return Optional.fromNullable(showId);
        }

        public Optional<String> getDescription() {
            return Optional.fromNullable(description);
        }
    }

    /**
     * Pairs a parsed date with its shows; toString reports only the number of shows, not their
     * contents.
     */
    public static class Day {
        private Date date;
        private List<Show> shows;

        @Override
        public String toString() {
            return "Day{" +
                    "date=" + date +
                    ", shows=" + shows.size() +
                    '}';
        }

        public Day(Date date, List<Show> shows) {
            this.date = date;
            this.shows = shows;
        }

        public List<Show> getShows() {
            return shows;
        }

        public Date getDate() {
            return date;
        }
    }
}
