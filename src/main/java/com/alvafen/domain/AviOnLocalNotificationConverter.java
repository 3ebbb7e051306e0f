package com.alvafen.domain;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room conversions of the columns of {@link AviOnLocalNotification}: the code as its number, the
 * level, status and target type as the server's texts, and the action map, target and targets as
 * JSON. The same value always gives the same text, so the DAO's equality filters match.
 */
public class AviOnLocalNotificationConverter {

    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() { }.getType();
    private static final Type TARGETS_TYPE = new TypeToken<List<TargetJson>>() { }.getType();

    private final Gson gson = new Gson();

    public AviOnLocalNotificationConverter() {
    }

    @TypeConverter
    public Integer toInt(AviOnLocalNotificationCode code) {
        return code == null ? null : code.getCodeValue();
    }

    @TypeConverter
    public AviOnLocalNotificationCode toAviOnLocalNotificationCode(Integer code) {
        return code == null ? null : AviOnLocalNotificationCode.fromCode(code);
    }

    @TypeConverter
    public String toString(AviOnLocalNotificationLevel level) {
        return level == null ? null : level.getLevel();
    }

    @TypeConverter
    public AviOnLocalNotificationLevel toAviOnLocalNotificationLevel(String level) {
        return level == null ? null : AviOnLocalNotificationLevel.fromLevel(level);
    }

    @TypeConverter
    public String toString(Map<String, String> action) {
        return action == null ? null : gson.toJson(action, MAP_TYPE);
    }

    @TypeConverter
    public Map<String, String> toMap(String action) {
        if (action == null || action.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, String> map = gson.fromJson(action, MAP_TYPE);
        return map != null ? map : new HashMap<String, String>();
    }

    @TypeConverter
    public String toString(AviOnLocalNotificationStatus status) {
        return status == null ? null : status.getStatus();
    }

    @TypeConverter
    public AviOnLocalNotificationStatus toAviOnLocalNotificationStatus(String status) {
        return status == null ? null : AviOnLocalNotificationStatus.fromStatus(status);
    }

    @TypeConverter
    public String toString(TargetItem target) {
        return target == null ? null : gson.toJson(new TargetJson(target));
    }

    @TypeConverter
    public TargetItem toTargetItem(String target) {
        if (target == null || target.isEmpty()) {
            return null;
        }
        TargetJson json = gson.fromJson(target, TargetJson.class);
        return json != null ? json.toTargetItem() : null;
    }

    @TypeConverter
    public String toString(List<TargetItem> targets) {
        if (targets == null) {
            return null;
        }
        List<TargetJson> list = new ArrayList<>();
        for (TargetItem target : targets) {
            list.add(new TargetJson(target));
        }
        return gson.toJson(list, TARGETS_TYPE);
    }

    /**
     * A null or empty column (rows from before the column was added hold '') gives null.
     */
    @TypeConverter
    public List<TargetItem> toTargetItemList(String targets) {
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        List<TargetJson> list = gson.fromJson(targets, TARGETS_TYPE);
        if (list == null) {
            return null;
        }
        List<TargetItem> result = new ArrayList<>();
        for (TargetJson json : list) {
            result.add(json.toTargetItem());
        }
        return result;
    }

    /**
     * Stored form of a target: {"id":…,"type":"device"}; fields in a fixed order, so equal targets
     * give equal texts.
     */
    private static final class TargetJson {
        long id;
        String type;

        TargetJson(TargetItem target) {
            this.id = target.getTargetId();
            this.type = target.getTargetType().getType();
        }

        TargetItem toTargetItem() {
            return new TargetItem(id, AviOnLocalNotificationTargetItemType.fromTargetType(type));
        }
    }
}
