/*
 * Converts Location arrays to JSON and back using a Gson that sees only @Expose fields, with the
 * date adapter and a factory that wraps each Item in its type tag. Before writing, items store
 * their schedule ids and groups their device ids, and operation state is updated in place. After
 * reading, relink turns those ids back into object links and sets up operations, devices before
 * groups and scenes. Both entry points are synchronized on the instance.
 */
package com.alvafen.persistence;

import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Stores the locations as JSON of their exposed fields. Items are written with their type, so each
 * comes back as a device, group, scene, controller or RAB. The links between objects (schedules and
 * their items, groups and their devices, scenes and their members) are stored as ids and made
 * again on reading, when the operations of the items are rebuilt from their products and stored
 * state.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocationsSerializer implements Serializer<Location[]> {

    /**
     * Keys of the wrapper object that the item factory writes around each item.
     */
    private static final String TYPE = "type";
    private static final String ITEM = "item";

    /**
     * Maps each type tag the factory writes to the class the item is read back as.
     */
    private static final Map<Item.Tag, Class<? extends Item>> ITEM_CLASSES = new EnumMap<>(Item.Tag.class);

    static {
        ITEM_CLASSES.put(Item.Tag.DEVICE, Device.class);
        ITEM_CLASSES.put(Item.Tag.GROUP, Group.class);
        ITEM_CLASSES.put(Item.Tag.SCENE, Scene.class);
        ITEM_CLASSES.put(Item.Tag.CONTROLLER, Controller.class);
        ITEM_CLASSES.put(Item.Tag.RAB, Rab.class);
    }

    /**
     * Set in afterInject; gson() builds it on first use if that hook has not run.
     */
    private Gson gson;

    @AfterInject
    protected void afterInject() {
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new DefaultDateTypeAdapter())
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .create();
    }

    private Gson gson() {
        if (gson == null) {
            afterInject();
        }
        return gson;
    }

    /**
     * Changes the given locations in place through prepareForStorage before writing. A null array
     * is written as an empty JSON array.
     */
    @Override
    public synchronized String serialize(Location[] data) {
        if (data == null) {
            data = new Location[0];
        }
        for (Location location : data) {
            prepareForStorage(location);
        }
        return gson().toJson(data, Location[].class);
    }

    /**
     * No text gives no locations.
     */
    @Override
    public synchronized Location[] deserialize(String data) {
        if (data == null || data.isEmpty()) {
            return new Location[0];
        }
        // Gson returns null for text such as "null", which gives no locations. Null entries are
        // dropped, and each kept location is relinked before it is returned.
        Location[] locations = gson().fromJson(data, Location[].class);
        if (locations == null) {
            return new Location[0];
        }
        List<Location> result = new ArrayList<>();
        for (Location location : locations) {
            if (location != null) {
                relink(location);
                result.add(location);
            }
        }
        return result.toArray(new Location[0]);
    }

    private static void prepareForStorage(Location location) {
        if (location == null) {
            return;
        }
        // Each operable item refreshes its stored schedule ids and operation state so the written
        // JSON carries them. Each group also stores the device ids that relink rebuilds its device
        // list from.
        for (Item item : location.getItems()) {
            if (item instanceof OperableItem) {
                OperableItem operableItem = (OperableItem) item;
                operableItem.storeScheduleIds();
                if (operableItem.getOperations() != null) {
                    operableItem.getOperations().updateState();
                }
            }
            if (item instanceof Group) {
                ((Group) item).storeDeviceIds();
            }
        }
    }

    /**
     * Makes again what is not stored: the links and the operations.
     */
    static void relink(Location location) {
        // With no application instance, the location gets no permissions manager.
        if (AviOnApplication.getInstance() != null) {
            location.setPermissionsManager(AviOnApplication.getInstance());
        }
        List<Item> items = location.getItems();
        // Null items read from the JSON are removed from the location's own list before any loop
        // calls methods on them.
        items.removeAll(java.util.Collections.singleton(null));
        // Schedule item lists are emptied first, so the id loop below fills each one afresh and an
        // earlier relink leaves no duplicates.
        for (Schedule schedule : location.getSchedules()) {
            schedule.setLocation(location);
            schedule.getOperableItems().clear();
        }
        for (Item item : items) {
            item.setLocation(location);
            if (item instanceof OperableItem) {
                OperableItem operableItem = (OperableItem) item;
                // State observers and schedules on each item are reset. Each stored schedule id
                // that resolves in the location then adds the item to that schedule, and null or
                // unknown ids are skipped.
                operableItem.clearStateObservers();
                operableItem.setSchedules(new ArrayList<Schedule>());
                for (Long scheduleId : new ArrayList<>(operableItem.getScheduleIds())) {
                    Schedule schedule = scheduleId != null ? location.getSchedule(scheduleId) : null;
                    if (schedule != null) {
                        schedule.addOperableItem(operableItem);
                    }
                }
            }
        }
        // Devices first: the operations of groups and scenes come from their devices.
        for (Device device : location.getDevices()) {
            // Devices get product and operations here, before any group handler or scene is set
            // up.
            Device.setUpProductAndOperations(device);
        }
        for (Group group : location.getGroups()) {
            // The device list is rebuilt from stored ids; an id that finds nothing, or finds an
            // item that is not a Device, is dropped.
            group.getDevices().clear();
            for (Long deviceId : new ArrayList<>(group.getDeviceIds())) {
                Optional<Item> device = deviceId != null ? location.findItem(deviceId) : Optional.<Item>absent();
                if (device.isPresent() && device.get() instanceof Device) {
                    group.addDevice((Device) device.get());
                }
            }
            // The group's operations handler is created only after its device list is complete.
            group.createOperationsHandler(new HashSet<Device>());
        }
        for (Scene scene : location.getScenes()) {
            // A member is kept only when its id resolves to an operable, non-scene item and it has
            // a state. The kept item also records the scene, and updateMembers receives only the
            // kept members.
            Scene.setUpOperations(scene);
            List<SceneMember> members = new ArrayList<>();
            if (scene.getMembers() != null) {
                for (SceneMember member : scene.getMembers()) {
                    if (member == null) {
                        continue;
                    }
                    Item memberItem = findOperableItem(location, member.getOperableItemAviId());
                    if (memberItem instanceof OperableItem && member.getState() != null) {
                        member.setOperableItem((OperableItem) memberItem);
                        members.add(member);
                        ((OperableItem) memberItem).addScene(scene);
                    }
                }
            }
            scene.updateMembers(members);
        }
    }

    /**
     * Linear scan that skips scenes, so a member pointing at a scene id finds nothing and is
     * dropped. Returns null when nothing matches.
     */
    private static Item findOperableItem(Location location, long aviId) {
        for (Item item : location.getItems()) {
            if (item instanceof OperableItem && !(item instanceof Scene) && item.getAviId() == aviId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Writes an item as {"type": "DEVICE", "item": {...}} and reads it back as its own class.
     */
    private static final class ItemTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Only the declared type Item is handled; a field declared as a concrete class such as
            // Device is written plainly, without the wrapper.
            if (!Item.class.equals(type.getRawType())) {
                return null;
            }
            final TypeAdapterFactory self = this;
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<Item>() {
                @Override
                public void write(JsonWriter out, Item value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // The delegate comes from the runtime class and skips this factory, so a
                    // Device is written as {"type":"DEVICE","item":{...its exposed fields}}.
                    TypeAdapter<Item> delegate = (TypeAdapter<Item>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
                    JsonObject object = new JsonObject();
                    object.addProperty(TYPE, value.getTypeTag().name());
                    object.add(ITEM, delegate.toJsonTree(value));
                    elementAdapter.write(out, object);
                }

                @Override
                public Item read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || element.isJsonNull()) {
                        return null;
                    }
                    JsonObject object = element.getAsJsonObject();
                    Class<? extends Item> itemClass;
                    try {
                        // A missing or non-string "type", or a name that is not an Item.Tag, fails
                        // inside the try and becomes a JsonParseException naming the whole object.
                        itemClass = ITEM_CLASSES.get(Item.Tag.valueOf(object.get(TYPE).getAsString()));
                    } catch (RuntimeException e) {
                        throw new JsonParseException("Unknown item type in " + object, e);
                    }
                    TypeAdapter<? extends Item> delegate = gson.getDelegateAdapter(self, TypeToken.get(itemClass));
                    // The inner "item" object is read with the chosen class's own adapter, again
                    // skipping this factory.
                    return delegate.fromJsonTree(object.get(ITEM));
                }
            };
        }
    }
}
