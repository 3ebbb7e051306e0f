/*
 * Base for named, observable domain items: it keeps a display name with a generated fallback,
 * picture references, a last-seen time, a location and state observers. Observers are keyed by
 * their class's hash code, so registering a second observer of the same class replaces the first,
 * and notifyStateChange reaches each stored one. getChanges compares this item with an earlier
 * copy and reports only changed name and picture fields.
 */
package com.alvafen.domain;

import android.util.SparseArray;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.util.DateUtils;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * Common base for items: they have a name (to be shown in the UI), a picture, an optional
 * {@link com.alvafen.domain.Location} and an {@link com.alvafen.domain.ItemLocator} (for
 * unambiguous referencing in requests).
 */
public abstract class Item extends Entity implements ChangesObservable, ItemStateObservable {

    /**
     * Also the initial lastSeen, which makes getLastSeen report "n/a".
     */
    public static final long UNKNOWN_ID = -1L;
    public static final float IMAGE_ON_ALPHA_VALUE = 1.0f;
    public static final float IMAGE_OFF_ALPHA_VALUE = 0.4f;

    private Location location;

    @Expose protected String name;
    @Expose protected String pictureID;
    @Expose private boolean isPictureUploaded;
    @Expose private String pictureLastUpdate;
    @Expose private String pictureURL;
    @Expose protected long lastSeen = UNKNOWN_ID;
    @Expose protected boolean lost = false;

    /**
     * Created in initialize; an instance made without running the constructor has it null until
     * initialize is called.
     */
    protected SparseArray<ItemStateObserver> stateObservers;

    public Item(long aviId) {
        super(aviId);
        initialize();
    }

    /**
     * Replaces the observer array, discarding any registered observers, and marks the picture as
     * uploaded.
     */
    public void initialize () {
        stateObservers = new SparseArray<>();
        isPictureUploaded = true;
    }

    public enum Tag {
        GROUP, DEVICE, CONTROLLER, RAB, SCENE;
    }

    // NAME RELATED METHODS

    abstract protected String makeDefaultName();

    protected boolean  hasValidName () {
        return isValidName(name);
    }

    /**
     * Rejects null, empty and the literal text "null".
     */
    private boolean isValidName (String nameToCheck) {
        return (nameToCheck != null && nameToCheck.length() > 0 && !nameToCheck.equals("null"));
    }

    /**
     * The fallback name is generated on each call, never stored.
     */
    public String getName() {
        return hasValidName() ? name : makeDefaultName();
    }

    public abstract Tag getTypeTag();
    public abstract boolean isHardwareDescriptorable();

    public void addStateObserver (ItemStateObserver observer) {
        stateObservers.put(observer.getClass().hashCode(), observer);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The argument is the earlier copy and must be an Item. The comparison uses getName, but the
     * raw name field is what gets recorded. An original with a null picture ID reports no
     * thumbnail change.
     */
    @Override
    public Map<String, Object> getChanges (ChangesObservable changesObservable) {
        Map<String, Object> changesMap = Maps.newHashMap();
        if (changesObservable != null) {
            Item original = (Item) changesObservable;
            if (original.getName() != null && !original.getName().equals(getName())) {
                changesMap.put("name", name);
            }

            if (original.getPictureID() != null && !original.getPictureID().equals(getPictureID())) {
                changesMap.put("thumbnail", pictureID);
            }
        }

        return changesMap;
    }

    public String getIdentifier() {
        return this.getLocator().toString();
    }

    public String getLastSeen(){
        if (lastSeen < 0) {
            return "n/a";
        } else {
            // Example: seen 90,400 ms ago gives 90 and "90s ago"; under 1000 ms gives 0 and "just
            // now"; over 3600 s gives "long ago".
            int seenSeconds = (int) ((DateUtils.get().now().getTime() - lastSeen) / 1000);
            if (seenSeconds > 3600) {
                return "long ago";
            } else if (seenSeconds == 0) {
                return "just now";
            } else {
                return seenSeconds + "s ago";
            }
        }
    }

    public long getLastSeenRaw() {
        return lastSeen;
    }

    public Location getLocation() {
        return location;
    }

    public ItemLocator getLocator() {
        return new ItemLocator(getTypeTag(), getAviId());
    }

    /**
     * Prefers pictureID, then pictureURL. A hardware item with neither returns its product's
     * picture URL directly. Any other result lacking "storage" is replaced by pictureURL, so an ID
     * such as "abc123" yields pictureURL instead.
     */
    public String getPicture() {
        String picture = null;

        if (getPictureID() != null && !getPictureID().isEmpty()) {
            picture = getPictureID();
        } else if (getPictureURL() != null){
            picture = getPictureURL();
        }

        if (this instanceof HardwareDescriptorable && (picture == null || picture.isEmpty())) {
            HardwareDescriptorable object = (HardwareDescriptorable) this;
            if (object.getHardwareDescriptor().getProduct() != null) {

                return object.getHardwareDescriptor().getProduct().getPictureURL();
            }
        }

        if (picture == null || !picture.contains("storage")) {
            picture = getPictureURL();
        }

        return picture;
    }

    public String getPictureID() {
        return pictureID;
    }

    public String getPictureLastUpdate() {
        return pictureLastUpdate;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    /**
     * False only when pictureURL is set and pictureID is empty.
     */
    public boolean isPictureDownloaded () {
        return StringUtils.isNullOrEmpty(pictureURL) ||
                (!StringUtils.isNullOrEmpty(pictureURL) && !StringUtils.isNullOrEmpty(pictureID));
    }

    public boolean isPictureUploaded() {
        return isPictureUploaded;
    }

    public boolean getPictureUploaded() {
        return isPictureUploaded;
    }

    public void notifyStateChange () {
        for (int count = 0; count < stateObservers.size(); count++) {
            stateObservers.valueAt(count).onStateChanged(this);
        }
    }

    public void removeStateObserver (ItemStateObserver observer) {
        // SparseArray finds the value by identity, so only the same observer instance is removed.
        int observerPosition = stateObservers.indexOfValue(observer);
        if (observerPosition >= 0) {
            stateObservers.removeAt(observerPosition);
        }
    }

    public void setLastSeen() {
        this.lastSeen = DateUtils.get().now().getTime();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Invalid names are ignored, keeping the previous name.
     */
    public void setName(String name) {
        if (isValidName(name)) {
            this.name = name;
        }
    }

    public void setPictureID(String pictureID) {
        this.pictureID = pictureID;
    }

    public void setPictureLastUpdate(String pictureLastUpdate) {
        this.pictureLastUpdate = pictureLastUpdate;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setPictureUploaded(boolean pictureUploaded) {
        isPictureUploaded = pictureUploaded;
    }

    @Override
    public String toString() {
        // Only null falls back here, so an empty or "null" name prints as is, unlike getName.
        return name == null ? makeDefaultName() : name ;
    }
}
