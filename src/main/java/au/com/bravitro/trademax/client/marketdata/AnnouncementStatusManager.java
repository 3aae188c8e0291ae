/*
 * Keeps per-key tallies of market announcements dated today or yesterday, plus a tally of today's
 * articles, and answers a combined announcement status for an instrument and its underlying. A
 * strong listener on the announcement list increments tallies on additions and decrements them on
 * removals, and updateAnnouncementReceivedStatus feeds the article tally. Each tally asks the
 * price-data subscription manager to refresh a key only when that key first appears or disappears.
 * Today and yesterday are judged with one static Calendar whose time is reset from
 * TimeProviderAspect on every check, through AspectJ closures that wrap the plain clock calls.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.marketdata.data.DestinationLevel;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;
import au.com.bravitro.trademax.client.marketdata.subscriptions.SimpleInstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.support.listener.ObservableListWeakWrapper;

import com.google.common.collect.Maps;
import com.google.inject.Provider;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javafx.collections.ListChangeListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

class AnnouncementStatusManager {

	/**
	 * Shared by every instance. isToday and isYesterday overwrite its time on each call, so its
	 * fields mean something only inside one such call.
	 */
	private static final Calendar ANNOUNCEMENT_UI_THREAD_CALENDAR;

	private static JoinPoint.StaticPart getInstanceJoinPoint;
	private static JoinPoint.StaticPart todayTimeJoinPoint;
	private static JoinPoint.StaticPart yesterdayTimeJoinPoint;

	static {
		// Must run first, because the join point built next reads getInstanceJoinPoint, which
		// stays null until initStaticParts sets it.
		initStaticParts();
		// Calendar.getInstance() is routed through the TimeProviderAspect
		JoinPoint joinPoint = Factory.makeJP(getInstanceJoinPoint, null, null);
		// TimeProviderAspect receives a closure whose run performs the plain
		// Calendar.getInstance() call through getInstanceCalendar, and the Calendar the aspect
		// returns becomes the shared instance.
		ANNOUNCEMENT_UI_THREAD_CALENDAR = (Calendar) TimeProviderAspect
				.aspectOf().serverTimeOffsetCalendar(
						new AnnouncementStatusManager$GetInstanceClosure(
								new Object[] { joinPoint })
								.linkClosureAndJoinPoint(0));
	}

	/**
	 * Tally of announcements per InstrumentId. A key is present only while its count is at least
	 * one, so containsInstrument serves as the status flag.
	 */
	public class AnnouncementCounts {
		private final Map<InstrumentId, Integer> counts = Maps.newHashMap();

		/**
		 * A null id is ignored. Only the step from absent to one triggers a refresh; for example,
		 * two adds for the same id give count 1 (refresh) and then 2 (no refresh).
		 */
		private void incrementAsxAnnouncementsCount(InstrumentId instrumentId) {
			if (instrumentId == null) {
				return;
			}

			Integer i = counts.get(instrumentId);
			if (i == null) {
				counts.put(instrumentId, 1);
				refreshAnnouncementStatus(instrumentId);
			} else {
				counts.put(instrumentId, i + 1);
			}
		}

		/**
		 * Unknown ids are ignored, so extra removals never drive a count negative. Reaching zero
		 * removes the key and refreshes; for example, count 2 drops to 1 silently, and the next
		 * call removes the key and refreshes.
		 */
		private void decrementAsxAnnouncementsCount(InstrumentId instrumentId) {
			if (instrumentId == null) {
				return;
			}

			Integer i = counts.get(instrumentId);
			if (i != null) {
				if (i - 1 <= 0) {
					counts.remove(instrumentId);
					refreshAnnouncementStatus(instrumentId);
				} else {
					counts.put(instrumentId, i - 1);
				}
			}
		}

		private boolean containsInstrument(InstrumentId instrumentId) {
			return counts.containsKey(instrumentId);
		}
	}

	/**
	 * Same tally keyed by underlying id strings. Null is never stored, so containsInstrument(null)
	 * returns false.
	 */
	public class AnnouncementCountsUnderlying {
		private final Map<String, Integer> counts = Maps.newHashMap();

		private void incrementAsxAnnouncementsCount(String instrumentId) {
			if (instrumentId == null) {
				return;
			}

			Integer i = counts.get(instrumentId);
			if (i == null) {
				counts.put(instrumentId, 1);
				refreshAnnouncementStatus(instrumentId);
			} else {
				counts.put(instrumentId, i + 1);
			}
		}

		private void decrementAsxAnnouncementsCount(String instrumentId) {
			if (instrumentId == null) {
				return;
			}

			Integer i = counts.get(instrumentId);
			if (i != null) {
				if (i - 1 <= 0) {
					counts.remove(instrumentId);
					refreshAnnouncementStatus(instrumentId);
				} else {
					counts.put(instrumentId, i - 1);
				}
			}
		}

		private boolean containsInstrument(String instrumentId) {
			return counts.containsKey(instrumentId);
		}
	}

	/**
	 * Today's and yesterday's announcement tallies are kept apart for each key type. The other
	 * tally counts only today's articles from updateAnnouncementReceivedStatus.
	 */
	private final AnnouncementCounts asxAnnouncementCounts = new AnnouncementCounts();
	private final AnnouncementCounts yesterdaysAsxAnnouncementCounts = new AnnouncementCounts();
	private final AnnouncementCountsUnderlying asxAnnouncementCountsUnderlying = new AnnouncementCountsUnderlying();
	private final AnnouncementCountsUnderlying yesterdaysAsxAnnouncementCountsUnderlying = new AnnouncementCountsUnderlying();
	private final AnnouncementCounts otherAnnouncementsCounts = new AnnouncementCounts();

	private final Provider<SimpleInstrumentPriceDataSubscriptionManager> priceDataSubscriptionManagerProvider;

	AnnouncementStatusManager(
			Provider<SimpleInstrumentPriceDataSubscriptionManager> priceDataSubscriptionManagerProvider,
			ObservableListWeakWrapper<MarketAnnouncement> announcements) {
		this.priceDataSubscriptionManagerProvider = priceDataSubscriptionManagerProvider;

		announcements
				.addStrongListener(new ListChangeListener<MarketAnnouncement>() {
					@Override
					public void onChanged(
							javafx.collections.ListChangeListener.Change<? extends MarketAnnouncement> c) {
						// A Change can hold several sub-changes, so next() is looped. A
						// replacement reports both wasAdded and wasRemoved and goes through both
						// branches.
						while (c.next()) {
							if (c.wasAdded()) {

								for (MarketAnnouncement announcement : c
										.getAddedSubList()) {

									// An announcement dated neither today nor yesterday is not
									// counted at all. Its broadcast date must be non-null for the
									// date checks.
									if (announcement.getInstrumentId() != null) {
										if (isToday(announcement
												.getBroadcastDate())) {
											asxAnnouncementCounts
													.incrementAsxAnnouncementsCount(announcement
															.getInstrumentId());
										} else if (isYesterday(announcement
												.getBroadcastDate())) {
											yesterdaysAsxAnnouncementCounts
													.incrementAsxAnnouncementsCount(announcement
															.getInstrumentId());
										}
									}

									// Announcement to UNDERLYING?
									if (announcement.getDestinationLevel() == DestinationLevel.UNDERLYING
											&& announcement
													.getDestinationLevelDescription() != null) {
										// An announcement can count twice: once under its
										// instrument id above, and once here under its underlying
										// id when it targets the UNDERLYING level and has a
										// description.
										if (isToday(announcement
												.getBroadcastDate())) {
											asxAnnouncementCountsUnderlying
													.incrementAsxAnnouncementsCount(announcement
															.getUnderlyingId());
										} else if (isYesterday(announcement
												.getBroadcastDate())) {
											yesterdaysAsxAnnouncementCountsUnderlying
													.incrementAsxAnnouncementsCount(announcement
															.getUnderlyingId());
										}
									}
								}
							}
							// Removal runs the date checks again against the current clock. It
							// therefore hits the same tally as the matching add only if the day
							// has not changed in between.
							if (c.wasRemoved()) {
								for (MarketAnnouncement announcement : c
										.getRemoved()) {

									if (announcement.getInstrumentId() != null) {
										if (isToday(announcement
												.getBroadcastDate())) {
											asxAnnouncementCounts
													.decrementAsxAnnouncementsCount(announcement
															.getInstrumentId());
										} else if (isYesterday(announcement
												.getBroadcastDate())) {
											yesterdaysAsxAnnouncementCounts
													.decrementAsxAnnouncementsCount(announcement
															.getInstrumentId());
										}
									}

									// Announcement to UNDERLYING?
									if (announcement.getDestinationLevel() == DestinationLevel.UNDERLYING
											&& announcement
													.getDestinationLevelDescription() != null) {
										if (isToday(announcement
												.getBroadcastDate())) {
											asxAnnouncementCountsUnderlying
													.decrementAsxAnnouncementsCount(announcement
															.getUnderlyingId());
										} else if (isYesterday(announcement
												.getBroadcastDate())) {
											yesterdaysAsxAnnouncementCountsUnderlying
													.decrementAsxAnnouncementsCount(announcement
															.getUnderlyingId());
										}
									}
								}
							}
						}

					}
				});
	}

	/**
	 * Compares the supplied date's year and day-of-year with those of the time returned by
	 * TimeProviderAspect. For example, day 45 of one year and day 45 of the next differ in year,
	 * so the result is false. The date must be non-null, since Calendar.setTime reads it.
	 */
	private boolean isToday(final Date date) {
		// Note: don't use java.util.Date for logic (it is allowed for display
		// only).

		// Confirm if the current date is the same as supplied date
		// java.util.Date.getDay() deprecated. Use java.util.Calendar.
		final Calendar now = ANNOUNCEMENT_UI_THREAD_CALENDAR;
		JoinPoint joinPoint = Factory.makeJP(todayTimeJoinPoint, this, null);
		// The closure's run returns System.currentTimeMillis() boxed, and the aspect's result is
		// unboxed back to a long before it sets the shared calendar.
		now.setTimeInMillis(Conversions.longValue(TimeProviderAspect
				.aspectOf().serverTimeOffsetMillis(
						new AnnouncementStatusManager$TodayTimeClosure(
								new Object[] { this, joinPoint })
								.linkClosureAndJoinPoint(4096))));
		final int yearToday = now.get(Calendar.YEAR);
		final int dayOfYearToday = now.get(Calendar.DAY_OF_YEAR);

		// This reuses the same Calendar, so today's fields must be read before this line
		// overwrites its time.
		now.setTime(date);
		final int year = now.get(Calendar.YEAR);
		final int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
		if ((dayOfYearToday == dayOfYear) && (yearToday == year)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same scheme as isToday, except that the reference time is moved back one day before its
	 * fields are read.
	 */
	private boolean isYesterday(final Date date) {
		final Calendar now = ANNOUNCEMENT_UI_THREAD_CALENDAR;
		JoinPoint joinPoint = Factory.makeJP(yesterdayTimeJoinPoint, this, null);
		now.setTimeInMillis(Conversions.longValue(TimeProviderAspect
				.aspectOf().serverTimeOffsetMillis(
						new AnnouncementStatusManager$YesterdayTimeClosure(
								new Object[] { this, joinPoint })
								.linkClosureAndJoinPoint(4096))));

		// Note: don't use java.util.Date for logic (it is allowed for display
		// only).

		// Confirm if the date is the same as yesterday
		// java.util.Date.getDay() deprecated. Use java.util.Calendar.

		now.add(Calendar.DAY_OF_YEAR, -1);
		// Calendar.add carries across year boundaries, which is why year is compared as well. For
		// example, on the first day of a year that follows a leap year, the reference becomes day
		// 366 of the previous year.
		final int yearYesterday = now.get(Calendar.YEAR);
		final int dayOfYearYesterday = now.get(Calendar.DAY_OF_YEAR);

		now.setTime(date);
		final int year = now.get(Calendar.YEAR);
		final int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
		if ((dayOfYearYesterday == dayOfYear) && (yearYesterday == year)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Only articles whose parsed display date is today are counted, and a null date is skipped.
	 * When receivedNow is true, each company-code instrument id gains one; when it is false, each
	 * loses one.
	 */
	void updateAnnouncementReceivedStatus(Article article, boolean receivedNow) {
		Date date = article.parsedDisplayDateProperty().getValue();
		if (date != null) {
			if (isToday(date)) {
				for (InstrumentId instrumentId : article
						.getCompanyCodeInstrumentIds()) {
					if (receivedNow) {
						otherAnnouncementsCounts
								.incrementAsxAnnouncementsCount(instrumentId);
					} else {
						otherAnnouncementsCounts
								.decrementAsxAnnouncementsCount(instrumentId);
					}
				}
			}
		}
	}

	InstrumentAnnouncementStatus getAnnouncementStatus(
			InstrumentId instrumentId, String underlyingInstrumentId) {
		// One status comes from the instrument's own tallies. The underlying tallies have no
		// article flag, so they pass false. InstrumentAnnouncementStatus.max combines the two
		// statuses.
		InstrumentAnnouncementStatus status1 = InstrumentAnnouncementStatus
				.get(asxAnnouncementCounts.containsInstrument(instrumentId),
						yesterdaysAsxAnnouncementCounts
								.containsInstrument(instrumentId),
						otherAnnouncementsCounts.containsInstrument(instrumentId));

		// Add in underlying instrument stuff
		InstrumentAnnouncementStatus status2 = InstrumentAnnouncementStatus
				.get(asxAnnouncementCountsUnderlying
						.containsInstrument(underlyingInstrumentId),
						yesterdaysAsxAnnouncementCountsUnderlying
								.containsInstrument(underlyingInstrumentId),
						false);
		return InstrumentAnnouncementStatus.max(status1, status2);
	}

	/**
	 * Resolves the subscription manager through the provider on each call. Only the tallies call
	 * this, when a key appears or disappears.
	 */
	private void refreshAnnouncementStatus(InstrumentId instrumentId) {
		priceDataSubscriptionManagerProvider.get().refreshAnnouncementStatus(
				instrumentId);
	}

	private void refreshAnnouncementStatus(String underlyingInstrumentId) {
		priceDataSubscriptionManagerProvider.get().refreshAnnouncementStatus(
				underlyingInstrumentId);
	}

	/**
	 * These plain calls run when the closures execute, and their extra parameters are unused.
	 */
	static final Calendar getInstanceCalendar(JoinPoint joinPoint) {
		return Calendar.getInstance();
	}

	static final long currentTimeMillisForToday(
			AnnouncementStatusManager manager, JoinPoint joinPoint) {
		return System.currentTimeMillis();
	}

	static final long currentTimeMillisForYesterday(
			AnnouncementStatusManager manager, JoinPoint joinPoint) {
		return System.currentTimeMillis();
	}

	/**
	 * Builds the static join point parts that describe the Calendar.getInstance() call and the two
	 * System.currentTimeMillis() calls. The literal arguments are passed to Factory as given.
	 */
	private static void initStaticParts() {
		Factory factory = new Factory("AnnouncementStatusManager.java",
				AnnouncementStatusManager.class);
		getInstanceJoinPoint = factory.makeSJP("method-call", factory
				.makeMethodSig("9", "getInstance", "java.util.Calendar", "",
						"", "", "java.util.Calendar"), 23);
		todayTimeJoinPoint = factory.makeSJP("method-call", factory
				.makeMethodSig("109", "currentTimeMillis", "java.lang.System",
						"", "", "", "long"), 81);
		yesterdayTimeJoinPoint = factory.makeSJP("method-call", factory
				.makeMethodSig("109", "currentTimeMillis", "java.lang.System",
						"", "", "", "long"), 92);
	}
}
