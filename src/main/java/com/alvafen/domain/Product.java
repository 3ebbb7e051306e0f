/*
 * Describes one product as parsed from JSON by Gson, and answers questions about what it supports
 * and how it is configured. Its identity is the vendor code plus the product code. Feature checks
 * turn the raw feature strings into Feature constants. Configuration getters find an entry by key
 * and read a field from the first map in its list value, returning a fixed default when the key is
 * absent. Numbers in those untyped values arrive as Double, so each numeric getter casts to Double
 * and then truncates to int.
 */
package com.alvafen.domain;

import com.alvafen.app.logger.AviOnLogger;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Product implements Serializable {

    @Expose
    private String name;
    @Expose
    @SerializedName("vendor_code")
    private int vendorCode;
    @Expose
    @SerializedName("product_code")
    private int productCode;
    @Expose
    @SerializedName("vendor_name")
    private String vendorName;
    @Expose
    @SerializedName("thumbnail")
    private String pictureURL;
    @Expose
    @SerializedName("micro_controllers")
    private int microcontrollers;
    /**
     * Raw feature strings as received; getProductFeatures maps them case-insensitively and drops
     * any that match no Feature, while hasFeature compares them exactly.
     */
    @Expose
    private String[] features;
    /**
     * Key/value entries whose value is usually an ArrayList of LinkedTreeMap, as Gson builds for
     * an untyped Object; may be null when the JSON has no such field.
     */
    @Expose
    @SerializedName("configurations")
    private List<ProductConfiguration> configurations;

    @Expose
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * May be null after parsing; getFirmwares replaces null with an empty list on first access.
     */
    @Expose
    private List<Firmware> firmwares;


    /**
     * Each constant carries the string used for it in the feature array, which need not equal the
     * constant name, so lookups must go through description.
     */
    public enum Feature {
        POWER("ON_OFF"),
        DIM("DIM"),
        TRIM("TRIM"),
        WHITE("WHITE"),
        CCT_1650_8000("CCT_1650_8000"),
        CCT_1800_4500("CCT_1800_4500"),
        CCT_2700_5000("CCT_2700_5000"),
        CCT_3000_5000("CCT_3000_5000"),
        CCT_2700_6500("CCT_2700_6500"),
        RGB("RGB"),
        RGBW("RGBW"),
        COLOR("COLOR"),
        DIM_SPEED_CONFIG("DIM_SPEED_CONFIG"),
        CONTROLLER("CONTROLLER"),
        MULTIPLE_CONTROLLER("MULTIPLE_CONTROLLER"),
        CLOCK("CLOCK"),
        BATTERY_POWERED("BATTERY_POWERED"),
        RAB("GATEWAY"),
        POWER_CYCLE_OTA("POWER_CYCLE_OTA"),
        FAN_DEMO("FAN_DEMO"),
        SCENE("SCENES"),
        SCHEDULING("SCHEDULING"),
        SCHEDULING_V2("SCHEDULING_V2"),
        GROUPING("GROUPING"),
        GROUPING_V2("GROUPING_V2"),
        CANDLELIGHT("CANDLELIGHT"),
        MOTION_SENSOR("MOTION_SENSOR"),
        BACKLIGHT("CREE_BACKLIGHT"),
        HUE("HUE"),
        SATURATION("SATURATION"),
        HUE_CCT("HUE_CCT"),
        CUSTOM_ASSOCIATION("CUSTOM_ASSOCIATION"),
        BEHAVIORS("BEHAVIORS");

        String description;

        Feature(String description) {
            this.description = description;
        }

        /**
         * Scans all constants in declaration order and compares ignoring case, so "dim" and "DIM"
         * both give DIM; returns null when nothing matches, including for a null argument.
         */
        public static Feature fromDescription(final String description) {
            return FluentIterable.from(Arrays.asList(values()))
                    .firstMatch(feature -> feature.description.equalsIgnoreCase(description))
                    .orNull();
        }
    }

    /**
     * Each constant's description is the key string that a ProductConfiguration entry must match
     * exactly, case-sensitive.
     */
    public enum Configuration {
        RGBW_PRESET_ONLY_KEY("isRgbwPresetOnly"),
        RGBW_PRESETS_KEY("presetsRgbw"),
        RGB_PRESETS_KEY("presetsRgb"),
        CCT_PRESETS_KEY("presetsCct"),
        HSLCCT_PRESETS_KEY("presetsHSLCCT"),
        EVENT_1_DIM_KEY("event_1_dim"),
        EVENT_1_CCT_KEY("event_1_cct"),
        EVENT_1_DURATION_KEY("event_1_duration"),
        EVENT_2_DIM_KEY("event_2_dim"),
        EVENT_2_CCT_KEY("event_2_cct"),
        EVENT_2_DURATION_KEY("event_2_duration"),
        EVENT_2_ACTIVE_KEY("event_2_active"),
        MOTION_SENSITIVITY_KEY("motion_sensitivity"),
        LUX_SENSITIVITY_KEY("lux_sensitivity"),
        DAYLIGHT_MODE_KEY("daylight_mode"),
        TRIMMING_KEY("trimming"),
        CCT_RANGE_KEY("cct_range"),
        CONTROLLER_ASSOCIATION_INFO("controller_association_info"),
        LUMEN_PRESET("lumen_preset"),
        EXTERNAL_LINK("external_link"),
        SPEAKER("speaker");

        String description;

        Configuration(String description) {
            this.description = description;
        }
    }

    /**
     * Returns the value of the first entry whose key equals the description, or an empty string
     * when none matches. It iterates configurations directly, so it needs a non-null list; every
     * caller first checks hasConfiguration, which also makes the empty-string fallback unreachable
     * from them.
     */
    private Object getConfigurationValue(Configuration key) {
        ProductConfiguration configuration = FluentIterable.from(getConfigurations())
                .firstMatch(productConfiguration -> productConfiguration != null && productConfiguration.getKey() != null && productConfiguration.getKey().equals(key.description))
                .orNull();
        return configuration != null ? configuration.getValue() : "";
    }

    @Override
    public int hashCode() {
        // Adds the two codes so that equal products hash equally; vendor 3 with product 5 and
        // vendor 5 with product 3 both give 8, but equals still tells them apart.
        return getVendorCode() + getProductCode();
    }

    @Override
    public boolean equals(Object object) {
        // Compares only the two codes, so name, features and configurations play no part in
        // equality.
        if (!(object instanceof Product)) return false;
        return getVendorCode() == ((Product) object).getVendorCode() && (getProductCode() == ((Product) object).getProductCode());
    }

    public List<ProductConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * Returns false for a null or empty list, and skips null entries and entries with null keys,
     * so the later casts only run on matched keys.
     */
    public Boolean hasConfiguration(Configuration key) {
        return configurations == null || configurations.isEmpty() ? false :
                FluentIterable.from(configurations)
                        .anyMatch(configuration -> configuration != null && configuration.getKey() != null && configuration.getKey().equals(key.description));
    }

    /**
     * Returns the raw preset list unchanged, or null when the key is absent; callers must handle
     * null rather than an empty list.
     */
    public ArrayList<LinkedTreeMap> getCctPresets() {
        return hasConfiguration(Configuration.CCT_PRESETS_KEY) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CCT_PRESETS_KEY) : null;
    }

    public boolean isEvent2Active() {
        // Reads the "value" field of the first map and unboxes it as boolean. The entry must hold
        // a non-empty list whose first map has that field.
        return hasConfiguration(Configuration.EVENT_2_ACTIVE_KEY) ?
                (boolean) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_ACTIVE_KEY)).get(0)).get("value") :
                false;
    }

    /**
     * Reads "max_index" from the first map; a stored 3.0 gives 3. Without the key it defaults to
     * 1.
     */
    public int getControllerAssociationMaxIndex() {
        return hasConfiguration(Configuration.CONTROLLER_ASSOCIATION_INFO) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CONTROLLER_ASSOCIATION_INFO)).get(0)).get("max_index")).intValue() :
                1;
    }

    /**
     * Shares the CONTROLLER_ASSOCIATION_INFO entry with the max index and max trigger getters, but
     * reads its "supported_since" string; null when the key is absent.
     */
    public String getControllerMultiAssociationMinVersion() {
        return hasConfiguration(Configuration.CONTROLLER_ASSOCIATION_INFO) ?
                ((String) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CONTROLLER_ASSOCIATION_INFO)).get(0)).get("supported_since")) :
                null;
    }

    public int getControllerAssociationMaxTrigger() {
        return hasConfiguration(Configuration.CONTROLLER_ASSOCIATION_INFO) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CONTROLLER_ASSOCIATION_INFO)).get(0)).get("max_trigger")).intValue() :
                1;
    }

    /**
     * Builds a new link object from the "name" and "link" fields of the first map, using toString
     * so non-string values become text; null when the key is absent.
     */
    public ExternalLinkConfiguration getExternalLink() {
        if (hasConfiguration(Configuration.EXTERNAL_LINK)) {
            // The configuration lookup runs once here and again on the next line, each time
            // scanning the list from the start.
            String text = ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EXTERNAL_LINK)).get(0)).get("name").toString();
            String link = ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EXTERNAL_LINK)).get(0)).get("link").toString();
            return new ExternalLinkConfiguration(text, link);
        }
        return null;
    }

    public ArrayList<LinkedTreeMap> getRgbwPresets() {
        return hasConfiguration(Configuration.RGBW_PRESETS_KEY) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.RGBW_PRESETS_KEY) : null;
    }

    public ArrayList<LinkedTreeMap> getHSLCCTPresets() {
        return hasConfiguration(Configuration.HSLCCT_PRESETS_KEY) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.HSLCCT_PRESETS_KEY) : null;
    }

    public ArrayList<LinkedTreeMap> getRgbPresets() {
        return hasConfiguration(Configuration.RGB_PRESETS_KEY) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.RGB_PRESETS_KEY) : null;
    }

    /**
     * Every event and sensitivity getter follows this pattern: read "value" from the first map,
     * cast to Double, truncate to int (42.0 gives 42, 2.9 gives 2), and default to 0 when the key
     * is absent.
     */
    public int getEvent1Dim() {
        return hasConfiguration(Configuration.EVENT_1_DIM_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_1_DIM_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public ArrayList<LinkedTreeMap> getLumenPreset() {
        return hasConfiguration(Configuration.LUMEN_PRESET) ? (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.LUMEN_PRESET) : null;
    }

    public int getEvent1CCT() {
        return hasConfiguration(Configuration.EVENT_1_CCT_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_1_CCT_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getEvent1Duration() {
        return hasConfiguration(Configuration.EVENT_1_DURATION_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_1_DURATION_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getEvent2Dim() {
        return hasConfiguration(Configuration.EVENT_2_DIM_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_DIM_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getEvent2CCT() {
        return hasConfiguration(Configuration.EVENT_2_CCT_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_CCT_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getEvent2Duration() {
        return hasConfiguration(Configuration.EVENT_2_DURATION_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_DURATION_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getMotionSensitivity() {
        return hasConfiguration(Configuration.MOTION_SENSITIVITY_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.MOTION_SENSITIVITY_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public int getLuxSensitivity() {
        return hasConfiguration(Configuration.LUX_SENSITIVITY_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.LUX_SENSITIVITY_KEY)).get(0)).get("value")).intValue() :
                0;
    }

    public boolean getDaylightMode() {
        return hasConfiguration(Configuration.DAYLIGHT_MODE_KEY) ?
                (boolean) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.DAYLIGHT_MODE_KEY)).get(0)).get("value") :
                false;
    }

    /**
     * Returns the "supported_since" string of the first map, or null when trimming is not
     * configured.
     */
    public String getTrimmingMinVersion() {
        return hasConfiguration(Configuration.TRIMMING_KEY) ?
                (String) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.TRIMMING_KEY)).get(0)).get("supported_since") :
                null;
    }

    /**
     * Reads "max" from the first map; without a CCT range entry the result is 4500, which pairs
     * with the 1800 default of getMinCCTRange.
     */
    public int getMaxCCTRange() {
        return hasConfiguration(Configuration.CCT_RANGE_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CCT_RANGE_KEY)).get(0)).get("max")).intValue() :
                4500;
    }

    /**
     * Reads "min" from the first map; without a CCT range entry the result is 1800.
     */
    public int getMinCCTRange() {
        return hasConfiguration(Configuration.CCT_RANGE_KEY) ?
                ((Double) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.CCT_RANGE_KEY)).get(0)).get("min")).intValue() :
                1800;
    }

    /**
     * Only the presence of the key counts; the value of the speaker entry is never read.
     */
    public boolean hasSpeaker() {
        return hasConfiguration(Configuration.SPEAKER);
    }

    /**
     * One key/value pair from the configurations array. Being a non-static inner class, each
     * instance holds a reference to its enclosing Product.
     */
    public class ProductConfiguration implements Serializable {

        @SerializedName("key")
        private String key;

        /**
         * Declared as Object, so Gson fills it with generic structures (lists, maps, Double,
         * Boolean, String) that the getters above cast by hand.
         */
        @SerializedName("value")
        private Object value;

        private int id;

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    public String getName() {
        return name;
    }

    public int getVendorCode() {
        return vendorCode;
    }

    public int getProductCode() {
        return productCode;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    /**
     * Logs the raw value on every call, then treats zero or a negative count as 1. A missing JSON
     * field leaves the int at 0, so the getter then returns 1.
     */
    public int getMicrocontrollers() {
        AviOnLogger.i("Product test", " microcontrollers " + microcontrollers);
        if (microcontrollers <= 0) {
            return 1;
        }
        return microcontrollers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVendorCode(int vendorCode) {
        this.vendorCode = vendorCode;
    }

    public void setProductCode(int productCode) {
        this.productCode = productCode;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setMicrocontrollers(int microcontrollers) {
        this.microcontrollers = microcontrollers;
    }

    public Boolean isBatteryPowered() {
        // Each of these flag getters builds the full feature set anew, so a feature string matches
        // whatever its case.
        return getProductFeatures().contains(Feature.BATTERY_POWERED) ? true : false;
    }

    public Boolean isScheduleable() {
        return getProductFeatures().contains(Feature.SCHEDULING) ? true : false;
    }

    public Boolean isGroupable() {
        return getProductFeatures().contains(Feature.GROUPING) ? true : false;
    }

    public Boolean isSceneable() {
        return getProductFeatures().contains(Feature.SCENE) ? true : false;
    }

    public Boolean isRab() {
        return getProductFeatures().contains(Feature.RAB) ? true : false;
    }

    public Boolean isController() {
        return getProductFeatures().contains(Feature.CONTROLLER) ? true : false;
    }

    public Boolean needOtaPowerCycle() {
        return getProductFeatures().contains(Feature.POWER_CYCLE_OTA) ? true : false;
    }

    public Boolean hasClock() {
        return getProductFeatures().contains(Feature.CLOCK) ? true : false;
    }

    public Boolean hasMotionSense() {
        return getProductFeatures().contains(Feature.MOTION_SENSOR) ? true : false;
    }

    public Boolean hasCandlelight() {
        return getProductFeatures().contains(Feature.CANDLELIGHT) ? true : false;
    }

    public Boolean hasBacklight() {
        return getProductFeatures().contains(Feature.BACKLIGHT) ? true : false;
    }

    public Boolean isCustomAssociation() {
        return getProductFeatures().contains(Feature.CUSTOM_ASSOCIATION) ? true : false;
    }

    /**
     * Uses exact, case-sensitive string matching through hasFeature, unlike the set-based getters.
     * It is true when any one of these four descriptions appears.
     */
    public Boolean hasCCTFeature() {
        return hasFeature(Feature.CCT_1800_4500)
                || hasFeature(Feature.CCT_2700_5000)
                || hasFeature(Feature.CCT_3000_5000)
                || hasFeature(Feature.CCT_2700_6500);
    }

    public Boolean hasTrimming() {
        return getProductFeatures().contains(Feature.TRIM) ? true : false;
    }

    public Boolean usesGroupsV2() {
        return getProductFeatures().contains(Feature.GROUPING_V2) ? true : false;
    }

    public Boolean usesScheduleV2() {
        return getProductFeatures().contains(Feature.SCHEDULING_V2) ? true : false;
    }

    public boolean isRgbwPresetOnly() {
        // Reads the "hide" flag, not "value", from the first map of the entry.
        return hasConfiguration(Configuration.RGBW_PRESET_ONLY_KEY) ?
                (boolean) ((LinkedTreeMap) ((ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.RGBW_PRESET_ONLY_KEY)).get(0)).get("hide") :
                false;
    }

    /**
     * Turns each string into a Feature and discards unknown strings, so duplicates and case
     * variants collapse into one element. Returns a new empty set when features is null.
     */
    public Set<Feature> getProductFeatures() {
        if (features != null) {
            return FluentIterable.from(Lists.newArrayList(features))
                    .transform(Feature::fromDescription)
                    .filter(Predicates.notNull())
                    .toSet();
        }
        return Sets.newHashSet();
    }

    /**
     * Checks the raw array for the exact description string; "dim" in the array would not match
     * DIM here, although getProductFeatures would include it.
     */
    public Boolean hasFeature(Feature feature) {
        if (features != null && features.length > 0) {
            return FluentIterable.from(Lists.newArrayList(features))
                    .contains(feature.description);
        } else {
            return false;
        }
    }

    public List<Firmware> getFirmwares() {
        // Stores the new empty list in the field, so items later added to the returned list stay
        // on this product.
        if (firmwares == null) {
            firmwares = Lists.newArrayList();
        }
        return firmwares;
    }

    public Optional<Firmware> getMainFirmware() {
        // Returns the first firmware that reports itself as main, or an absent Guava Optional when
        // none does or the list is empty.
        return Iterables.tryFind(getFirmwares(), Firmware::isMainFirmware);
    }

    public void setFirmwares(List<Firmware> firmwares) {
        this.firmwares = firmwares;
    }

    public String[] getFeatures() {
        return features;
    }

    public void setFeatures(String[] features) {
        this.features = features;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
