package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.Item;
import com.alvafen.util.PictureMapper;

/**
 * The header of an item's settings screen: the item's picture (id pictureSelection, tapped to
 * change it), its name (id deviceName, tapped to rename), a tag with its kind, its dim level and a
 * favourite star. The setters return the header so they can be chained.
 */
public class SettingsHeader extends RelativeLayout {

    public interface FavoriteChangeListener {
        void favoriteClicked();
    }

    private final ImageView itemImage;
    private final TextView itemTitle;
    private final TextView itemLabelTag;
    private final TextView itemDimming;
    private final ImageView favorite;

    private Item.Tag deviceType;
    private String picture;
    private String pictureDate;
    private boolean isOn = true;
    private boolean sceneMode;
    private boolean favoriteChecked;
    private FavoriteChangeListener favoriteChangeListener;

    public SettingsHeader(Context context) {
        this(context, null);
    }

    public SettingsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.settings_header_layout, this, true);
        itemImage = findViewById(R.id.pictureSelection);
        itemTitle = findViewById(R.id.deviceName);
        itemLabelTag = findViewById(R.id.settings_header_tag);
        itemDimming = findViewById(R.id.settings_header_dimming);
        favorite = findViewById(R.id.settings_header_favorite);
        favorite.setOnClickListener(v -> {
            if (favoriteChangeListener != null) {
                favoriteChangeListener.favoriteClicked();
            }
        });
    }

    public SettingsHeader setItemTitle(String title) {
        itemTitle.setText(title);
        return this;
    }

    public String getItemTitle() {
        return itemTitle.getText().toString();
    }

    public SettingsHeader setItemImage(String picture) {
        this.picture = picture;
        showPicture();
        return this;
    }

    public SettingsHeader setItemImageDate(String pictureLastUpdate) {
        this.pictureDate = pictureLastUpdate;
        return this;
    }

    public SettingsHeader setItemImageSelected(boolean selected) {
        itemImage.setSelected(selected);
        return this;
    }

    /** In scene mode (editing a scene member) the picture cannot be changed and there is no star. */
    public SettingsHeader setSceneMode(boolean sceneMode) {
        this.sceneMode = sceneMode;
        itemImage.setClickable(!sceneMode);
        favorite.setVisibility(sceneMode ? GONE : VISIBLE);
        return this;
    }

    public boolean isSceneMode() {
        return sceneMode;
    }

    public Item.Tag getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Item.Tag deviceType) {
        this.deviceType = deviceType;
        showPicture();
    }

    public SettingsHeader setItemLabelTagText(String text) {
        itemLabelTag.setText(text);
        itemLabelTag.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        return this;
    }

    /** The item's dim level (0-255); a group whose members differ shows a dash. */
    public SettingsHeader setDimming(int dimming, boolean mixed) {
        itemDimming.setText(mixed ? "-" : Math.round(dimming * 100f / 255f) + "%");
        return this;
    }

    /** The picture is drawn in colour while the item is on and without colour while off. */
    public SettingsHeader setIsOn(boolean on, boolean supportsDim, boolean mixed) {
        this.isOn = on || mixed;
        itemDimming.setVisibility(supportsDim ? VISIBLE : GONE);
        if (!on && !mixed) {
            itemDimming.setText("0%");
        }
        showPicture();
        return this;
    }

    public SettingsHeader setItemFavChecked(Boolean checked) {
        favoriteChecked = checked != null && checked;
        favorite.setSelected(favoriteChecked);
        favorite.setImageResource(favoriteChecked ? R.drawable.favorite_star_on : R.drawable.favorite_star_off);
        return this;
    }

    public boolean isItemFavChecked() {
        return favoriteChecked;
    }

    public SettingsHeader setItemFavChangeListener(FavoriteChangeListener listener) {
        this.favoriteChangeListener = listener;
        return this;
    }

    private void showPicture() {
        PictureMapper.setImage(deviceType, itemImage, null, picture, pictureDate, !isOn);
    }
}
