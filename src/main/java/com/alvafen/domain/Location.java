/*
 * Holds one location's server-synced state: name, coordinate, passphrase, time offsets, TTL and
 * schedule-migration marker, along with its items, schedules and favorites. fillData and update
 * copy a LocationDTO into these fields and post a LocationUpdateEvent through the event manager
 * when a coordinate arrives. Most item queries start from getItems(tag), which filters a copy of
 * the item list by tag; the typed getters and finders build on its result. New ids either continue
 * past the highest id of a tag or take the lowest free id up to a permission-dependent limit, so
 * the permissions manager must be set before limits are read.
 */
package com.alvafen.domain;

import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.function.EntityTransformToIdFunction;
import com.alvafen.domain.function.ItemTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.predicate.ItemTagPredicate;
import com.alvafen.domain.predicate.ScheduleIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import com.google.common.primitives.Longs;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class Location extends Entity {

    /**
     * Schedule cap for items whose usesSchedulesV2() is false; see getMaxSchedules(OperableItem).
     */
    public static final int MAX_SCHEDULES_LEGACY = 7;

    private static final int MAX_SCHEDULES_V2 = 10;
    private static final int MAX_SCENES_V2 = 10;
    private static final int MAX_BEHAVIORS_V2 = 20;

    /**
     * Starting TTL for a new location, kept until a DTO supplies a value or setTtlValue is called.
     */
    public static final int TTL_DEFAULT = 55;
    /**
     * Ceiling applied by setTTL to server values; setTtlValue does not apply it.
     */
    public static final int TTL_MAX = 127;

    private static String TAG = Location.class.getSimpleName();

    /**
     * Assigned only by the constructor and setPermissionsManager, and dereferenced without a null
     * check by getMaxScenes and getMaxSchedules.
     */
    protected PermissionsManager permissionsManager;

    @Expose protected GeoCoordinate coordinate;
    @Expose protected String name;
    @Expose protected String passphrase;
    @Expose protected int dstOffset;
    @Expose protected int timeZoneOffset;
    @Expose protected String scheduleMigratedOn;
    @Expose protected int ttlValue = TTL_DEFAULT;

    /**
     * Read by month index in getSunConfigurationForToday, so the list is expected to hold twelve
     * entries ordered from January.
     */
    private List<SunConfiguration> sunriseSunset = Lists.newArrayList();

    // recreated in update() when missing
    private EventManager eventManager = new EventManager();

    @Expose
    protected List<Item> items = Lists.newArrayList();
    @Expose
    private List<Schedule> schedules = Lists.newArrayList();

    @Expose
    private List<Favorite> favorites = Lists.newArrayList();

    /**
     * Resolves the permissions manager from the given context so that scene and schedule limits
     * can be read right away.
     */
    public Location(Context context) {
        super(1L);
        setPermissionsManager(context);
    }

    /**
     * Returns one more than the largest aviId among items with the tag, or firstId when there are
     * none; for example, devices with ids 32896 and 32900 give 32901. Gaps left by removed items
     * are not reused.
     */
    private long getNextItemId(int firstId, final Item.Tag tag) {

        long nextItemId;
        final Collection<Item> collectionItems = getItems(tag);

        if (!collectionItems.isEmpty()) {

            nextItemId = Collections.max(collectionItems, new Comparator<Item>() {
                @Override
                public int compare(Item item1, Item item2) {
                    return Longs.compare(item1.getAviId(), item2.getAviId());
                }
            }).getAviId() + 1;

        } else {

            nextItemId = firstId;

        }

        return nextItemId;

    }

    /**
     * Linear scan for the lowest id in the inclusive range [startId, endId] not in takenIds; for
     * example, range 1..10 with taken {1, 2, 4} returns 3. When every id is taken, the sentinel
     * Integer.MIN_VALUE is returned instead of a valid id.
     */
    private long getUnusedId(long startId, long endId, List<Long> takenIds) {

        while (startId <= endId) {

            if (!takenIds.contains(startId)) {

                return startId;

            }

            startId++;

        }

        return Integer.MIN_VALUE;

    }

    private void setTTL(PushChangesResponse.LocationDTO locationDTO) {

        // A null TTL in the DTO leaves the current value unchanged.
        if (locationDTO.getTtlValue() != null) {

            // Clamps only from above: 200 becomes 127, while 60 is kept as is.
            ttlValue = (locationDTO.getTtlValue() <= TTL_MAX) ? locationDTO.getTtlValue() : TTL_MAX;

        }

    }

    public void addItem(Item item) {

        this.items.add(item);
        // Back-links the item so it can reach this location.
        item.setLocation(this);
    }

    public void addSchedule(Schedule schedule) {
        schedules.add(schedule);
    }

    public Schedule createSchedule() {
        // Builds a default schedule for this location and registers it in the schedules list
        // before returning it.
        final Schedule schedule = Schedule.createDefault(this);
        addSchedule(schedule);
        return schedule;
    }

    /**
     * Searches every operable item regardless of user access, unlike findOperableItem.
     */
    public Optional<OperableItem> findAllOperableItem(final long itemId) {
        return Iterables.tryFind(getAllOperableItems(), new ItemIdPredicate(itemId));
    }

    public Optional<Item> findItem(final long itemAviId) {

        return Iterables.tryFind(getItems(), new ItemIdPredicate(itemAviId));
    }

    /**
     * Limited to what getOperableItems exposes for the current user's group and scene access.
     */
    public Optional<OperableItem> findOperableItem(final long itemId) {
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(itemId));
    }

    public Optional<Rab> findRab(final long rabId) {
        return Iterables.tryFind(getRabs(), new ItemIdPredicate(rabId));
    }

    /**
     * Full overwrite from the DTO: the name is copied even when it is null, and the event is
     * posted whenever both coordinates are present, even if they are unchanged. The passphrase and
     * migration date are kept when the DTO has none.
     */
    public void fillData(PushChangesResponse.LocationDTO locationDTO) {
        setAviId(locationDTO.getId());
        name = locationDTO.getName();
        if (locationDTO.getLatitude() != null && locationDTO.getLongitude() != null) {

            coordinate = GeoCoordinate.create(locationDTO.getLatitude(), locationDTO.getLongitude());
            // The field may be null on instances whose field initializers did not run, so it is
            // rebuilt before posting.
            if (eventManager == null) {
                eventManager = new EventManager();
            }
            eventManager.post(new LocationUpdateEvent(getCoordinate()));

        }
        if (!Strings.isNullOrEmpty(locationDTO.getPassphrase())) {
            passphrase = locationDTO.getPassphrase();
        }
        dstOffset = locationDTO.getDst();
        timeZoneOffset = locationDTO.getTimeZone();
        if (locationDTO.getScheduleMigrated() != null) {
            scheduleMigratedOn = locationDTO.getScheduleMigrated();
        }
        setTTL(locationDTO);

    }

    public List<HardwareDescriptorable> getAllHardwareDescriptorables() {

        return FluentIterable.from(getItems()).filter(HardwareDescriptorable.class).toList();

    }

    public List<OperableItem> getAllOperableItems() {

        // Includes every item implementing OperableItem, sorted by UnitIdComparator.
        return FluentIterable.from(getItems()).filter(OperableItem.class).toSortedList(new UnitIdComparator());

    }

    public List<Controller> getControllers() {
        // Lists.transform returns a view over the snapshot from getItems(tag), so items added
        // later do not appear in the result.
        return Lists.transform(getItems(Item.Tag.CONTROLLER), new ItemTransformFunction<Controller>());
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public List<Device> getDevices() {
        return Lists.transform(getItems(Item.Tag.DEVICE), new ItemTransformFunction<Device>());
    }

    /**
     * creates copies of the registered groups and devices
     */
    public List<OperableItem> getDevicesAndGroupsCopy() {

        // Groups come first, then devices, each copied through copyOperableItem;
        // updateDeviceAndGroupsItems takes such a list back.
        List<OperableItem> operableItems = Lists.newArrayList();

        for (Group group : getGroups()) {

            operableItems.add(group.copyOperableItem());
        }

        for (Device device : getDevices()) {

            operableItems.add(device.copyOperableItem());

        }

        return operableItems;

    }

    public int getDstOffset() {
        return dstOffset;
    }

    /**
     * Sorts the stored list in place by ascending position and returns it itself rather than a
     * copy; synchronized so that concurrent callers do not sort it at the same time.
     */
    public synchronized List<Favorite> getFavorites() {
        Collections.sort(favorites, new Comparator<Favorite>() {

            @Override
            public int compare(Favorite favoriteOne, Favorite favoriteTwo) {
                return Integer.compare(favoriteOne.getPosition(), favoriteTwo.getPosition());
            }
        });

        return favorites;
    }

    public List<Group> getGroups() {

        return Lists.transform(getItems(Item.Tag.GROUP), new ItemTransformFunction<Group>());
    }

    /**
     * Returns the first item whose hardware descriptor matches the MAC address according to
     * compareMacAddress, or absent if none matches.
     */
    public Optional<HardwareDescriptorable> getHardwareDescriptorable(final String macAddress) {

        return Iterables.tryFind(getAllHardwareDescriptorables(), new Predicate<HardwareDescriptorable>() {
            @Override
            public boolean apply(HardwareDescriptorable input) {
                return input.getHardwareDescriptor().compareMacAddress(macAddress);
            }
        });

    }

    public Item getItem(final Item.Tag tag, final long itemId) {

        // Narrows the tag-filtered snapshot by id and returns null when nothing matches.
        return Iterables.tryFind(getItems(tag), Predicates
            .and(new ItemTagPredicate(tag), new ItemIdPredicate(itemId))
        ).orNull();
    }

    public List<Item> getItems() {
        return items;
    }

    public int getMaxScenes() {

        int maxScenes = MAX_SCENES_V2;

        // The 20 limit is checked first and wins when both flags are set; otherwise the limit is
        // 10.
        if (permissionsManager.isSceneLimit20()) {

            maxScenes = 20;

        } else if (permissionsManager.isSceneLimit10()) {

            maxScenes = MAX_SCENES_V2;

        }

        return maxScenes;

    }

    public int getMaxSchedules() {

        int maxSchedules = MAX_SCHEDULES_V2;

        // Same precedence as getMaxScenes: 20 when that permission is present, otherwise 10.
        if (permissionsManager.isScheduleLimit20()) {

            maxSchedules = 20;

        } else if (permissionsManager.isScheduleLimit10()) {

            maxSchedules = MAX_SCHEDULES_V2;

        }

        return maxSchedules;

    }

    public String getName() {
        return name;
    }

    public long getNextBehaviorId(Set<Behavior> takenBehaviors) {

        // Behavior ids are allocated from 1 to getMaxBehaviors() (20), skipping those already in
        // the set.
        List<Long> ids = Lists.transform(Lists.newArrayList(takenBehaviors), new EntityTransformToIdFunction());

        return getUnusedId(1, getMaxBehaviors(), ids);

    }

    public long getNextDeviceId() {
        // Devices, controllers and RABs share one id range starting at 32896, so the result is the
        // highest next id among the three; for example, device max 32900, no controllers and RAB
        // max 32950 give max(32901, 32896, 32951) = 32951.
        return Math.max(Math.max(
            getNextItemId(32896, Item.Tag.DEVICE),
            getNextItemId(32896, Item.Tag.CONTROLLER)),
            getNextItemId(32896, Item.Tag.RAB)
        );
    }

    public long getNextGroupId() {
        // Group ids start at 256 when no group exists yet.
        return getNextItemId(256, Item.Tag.GROUP);
    }

    public long getNextSceneId() {

        List<Long> ids = Lists.transform(getScenes(), new EntityTransformToIdFunction());

        // Lowest free scene id in 1..getMaxScenes(); when all are taken, getUnusedId's sentinel is
        // returned.
        return getUnusedId(1, getMaxScenes(), ids);

    }

    public long getNextScheduleId() {

        List<Long> ids = Lists.transform(getSchedules(), new EntityTransformToIdFunction());

        // Lowest free schedule id in 1..getMaxSchedules(), using schedule ids rather than item
        // ids.
        return getUnusedId(1, getMaxSchedules(), ids);

    }

    public OperableItem getOperableItem(long itemId) {
        return Iterables.tryFind(getOperableItems(), new ItemIdPredicate(itemId)).orNull();
    }

    /**
     * Devices are always included; groups and scenes are added only when the current user has the
     * matching access, and every branch sorts by UnitIdComparator.
     */
    public List<OperableItem> getOperableItems() {

        List<OperableItem> operableItems;

        if (User.getInstance().hasGroupsAccess() &&
            User.getInstance().hasScenesAccess()) {

            // With both kinds of access, this delegates to getAllOperableItems, which includes any
            // item implementing OperableItem, not only devices, groups and scenes.
            operableItems = getAllOperableItems();

        } else if (User.getInstance().hasGroupsAccess()) {

            operableItems = FluentIterable.from(getDevices())
                .transform(new ItemTransformFunction<OperableItem>())
                .append(getGroups()).toSortedList(new UnitIdComparator());

        } else if (User.getInstance().hasScenesAccess()) {

            operableItems = FluentIterable.from(getDevices())
                .transform(new ItemTransformFunction<OperableItem>())
                .append(getScenes()).toSortedList(new UnitIdComparator());

        } else {

            operableItems = FluentIterable.from(getDevices())
                .transform(new ItemTransformFunction<OperableItem>())
                .toSortedList(new UnitIdComparator());

        }

        return operableItems;

    }

    public String getPassphrase() {
        return passphrase;
    }

    public List<Rab> getRabs() {
        return Lists.transform(getItems(Item.Tag.RAB), new ItemTransformFunction<Rab>());
    }

    public List<Scene> getScenes() {
        return Lists.transform(getItems(Item.Tag.SCENE), new ItemTransformFunction<Scene>());
    }

    public Schedule getSchedule(long scheduleId) {

        return Iterables.tryFind(getSchedules(), new ScheduleIdPredicate(scheduleId)).orNull();
    }

    /**
     * Retrieves the date when the schedules of this location were migrated
     *
     * @return the date when the schedules of this location were migrated
     */
    public String getScheduleMigratedOn() {
        return scheduleMigratedOn;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Re-expresses today's sun times in the given zone; when the conversion throws ParseException
     * or IndexOutOfBoundsException, the unconverted configuration is returned.
     */
    public SunConfiguration getSunConfigurationForToday(TimeZone timeZone) {

        SunConfiguration sunConfiguration = getSunConfigurationForToday();

        if (sunConfiguration != null) {
            try {
                sunConfiguration = new SunConfiguration(sunConfiguration, timeZone);

            } catch (ParseException | IndexOutOfBoundsException e) {

            }

        }

        return sunConfiguration;
    }

    public List<SunConfiguration> getSunriseSunset() {
        return sunriseSunset;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public int getTtlValue() {
        return ttlValue;
    }

    public boolean hasCoordinate() {
        return getCoordinate() != null;
    }

    public boolean hasRabOnline() {

        // A fake-online flag in the user's credentials reports a RAB as online without checking
        // any RAB.
        if (User.getInstance().getCredentials() != null &&
            User.getInstance().getCredentials().isFakeRabOnlineActive()) {

            return true;

        } else {

            // Otherwise true as soon as one RAB reports isOnline(), and false when there are no
            // RABs.
            return Iterables.any(getRabs(), new Predicate<Rab>() {
                @Override
                public boolean apply(Rab input) {

                    return input.isOnline();

                }
            });

        }

    }

    public boolean hasSunriseSunset() {
        return (sunriseSunset != null && !sunriseSunset.isEmpty());
    }

    public boolean isScheduleMigrated() {
        // Treats both null and an empty string as not migrated.
        return !Strings.isNullOrEmpty(scheduleMigratedOn);
    }

    public void removeItem(Item itemToDelete) {
        // The favorite pointing at the item's aviId is removed first, so favorites do not keep a
        // reference to the deleted item; the list removal then depends on Item.equals.
        FavoriteManager_.getInstance_(AviOnApplication.getInstance()).removeFavorite(this, new Favorite(itemToDelete.getAviId()));
        items.remove(itemToDelete);
    }

    public void removeSchedule(Schedule schedule) {
        getSchedules().remove(schedule);
    }

    public void setDstOffset(int dstOffset) {
        this.dstOffset = dstOffset;
    }

    public void setPermissionsManager(Context context) {
        permissionsManager = PermissionsManager_.getInstance_(context);
    }

    /**
     * Sets the date when the schedules of this location were migrated
     *
     * @param scheduleMigratedOn the date when the schedules of this location were migrated
     */
    public void setScheduleMigratedOn(String scheduleMigratedOn) {
        this.scheduleMigratedOn = scheduleMigratedOn;
    }

    public void setSunriseSunset(List<SunConfiguration> sunriseSunset) {
        this.sunriseSunset = sunriseSunset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setTtlValue(int ttlValue) {
        this.ttlValue = ttlValue;
    }

    /**
     * Partial merge: unlike fillData, a null name is ignored, the passphrase is untouched, and the
     * event is posted only when the coordinate actually changes. Offsets are still overwritten
     * unconditionally.
     */
    public void update(PushChangesResponse.LocationDTO locationDTO) {

        setAviId(locationDTO.getId());

        if (locationDTO.getName() != null) {

            this.name = locationDTO.getName();

        }

        if (locationDTO.getLatitude() != null &&
            locationDTO.getLongitude() != null) {

            final GeoCoordinate newCoordinate = GeoCoordinate.create(
                locationDTO.getLatitude(),
                locationDTO.getLongitude()
            );

            // equals with the current coordinate is false when none is set yet, so the first
            // coordinate always triggers the event.
            if (!newCoordinate.equals(getCoordinate())) {

                this.coordinate = newCoordinate;

                if (eventManager == null) {

                    eventManager = new EventManager();

                }

                eventManager.post(new LocationUpdateEvent(getCoordinate()));

            }

        }

        dstOffset = locationDTO.getDst();

        timeZoneOffset = locationDTO.getTimeZone();

        if (locationDTO.getScheduleMigrated() != null) {

            scheduleMigratedOn = locationDTO.getScheduleMigrated();

        }

        setTTL(locationDTO);

    }

    public void updateCoordinate(double latitude, double longitude) {
        // Changes the coordinate without posting a LocationUpdateEvent, unlike fillData and
        // update.
        this.coordinate = GeoCoordinate.create(latitude, longitude);
    }

    public void updateDeviceAndGroupsItems(List<OperableItem> operableItems) {

        // Remove all devices and groups
        items.removeAll(getDevices());
        // Removal works through equals on the snapshot lists, so scenes, controllers and RABs
        // stay; the new items are appended after them, changing the list order.
        items.removeAll(getGroups());

        // Add new groups and devices
        items.addAll(operableItems);

    }

    public void updateOperableItem(OperableItem device) {

        // Relies on OperableItem.equals to find the stored instance, which is replaced in place at
        // the same position.
        int index = items.indexOf(device);
        items.set(index, device);

    }

    public void updateSchedule(Schedule updatedSchedule) {

        try {

            // Find the index of the updated schedule
            int updatedScheduleIndex = schedules.indexOf(updatedSchedule);

            // Replace the schedule
            schedules.set(updatedScheduleIndex, updatedSchedule);

        } catch (ArrayIndexOutOfBoundsException e) {

            // A lookup failure is logged, and the schedules list is left as it was.
            AviOnLogger.e(TAG, e.getLocalizedMessage());

        }
    }

    public Item findItem(ItemLocator locator) {
        // Matches on both the locator's tag and its key, returning null when no item matches.
        return getItem(locator.getTag(), locator.getKey());

    }

    public OperableItem findOperableItem(ItemLocator locator) {
        Item item = getItem(locator.getTag(), locator.getKey());
        // Returns null both when no item is found and when the found item is not operable.
        if (!(item instanceof OperableItem)) {
            return null;
        }
        return (OperableItem) item;
    }

    public List<Item> getItems(Item.Tag tag) {
        // Filters a copy of the list, so the result is a new list that callers may change without
        // affecting items; a null tag returns every non-null item.
        return Lists.newArrayList(Iterables.filter(Lists.newArrayList(items), tag != null ? new ItemTagPredicate(tag) : Predicates
            .<Item>notNull()));
    }

    public Schedule createSchedule(Time sunrise, Time sunset) {

        // Missing sun times fall back to 06:00 for sunrise and 18:00 for sunset.
        if (sunrise == null) {
            sunrise = new Time(6, 0);
        }

        if (sunset == null) {
            sunset = new Time(18, 0);
        }

        final Schedule schedule = new Schedule(sunrise, sunset, this);
        addSchedule(schedule);
        return schedule;

    }

    public int getMaxSchedules(OperableItem operableItem) {

        // Only items using schedules V2 get the permission-dependent limit of 10 or 20; the rest
        // are capped at 7.
        if (operableItem.usesSchedulesV2()) {
            return getMaxSchedules();
        } else {
            return MAX_SCHEDULES_LEGACY;
        }

    }

    /**
     * Retrieves the sun configuration for today.
     *
     * @return a {@link SunConfiguration} instance containing the sun sunrise and sunset time for today. <code>null</code> if the
     * information is not available.
     */
    public SunConfiguration getSunConfigurationForToday() {

        try {

            // Calendar.MONTH is zero-based, so January reads index 0 and December reads index 11.
            int nMonth = DateUtils.get().calendar().get(Calendar.MONTH);

            if (sunriseSunset != null) {
                // A list shorter than the month index throws, and the catch turns that into null;
                // a null list also gives null.
                return sunriseSunset.get(nMonth);

            }

        } catch (IndexOutOfBoundsException e) {

            return null;

        }

        return null;

    }

    public int getMaxBehaviors() {

        return MAX_BEHAVIORS_V2;

    }

}
