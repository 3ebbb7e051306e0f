package com.alvafen.util;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.alvafen.domain.ExternalLinkConfiguration;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Product;
import com.alvafen.app.common.HardwareDescriptorUtils;

/**
 * The Halo companion app of a product: its package name comes from the product's external link (a
 * store link with an "id" parameter).
 */
public final class HaloUtils {

    private HaloUtils() {
    }

    /** The package name of the item's companion app, or null when its product has none. */
    public static String getHaloPackageName(Item item) {
        if (!(item instanceof HardwareDescriptorable)) {
            return null;
        }
        HardwareDescriptorUtils utils = new HardwareDescriptorUtils();
        utils.init((HardwareDescriptorable) item);
        Product product = utils.getProduct();
        if (product == null) {
            return null;
        }
        ExternalLinkConfiguration link = product.getExternalLink();
        if (link == null || StringUtils.isNullOrEmpty(link.getLink())) {
            return null;
        }
        String id = Uri.parse(link.getLink()).getQueryParameter("id");
        return StringUtils.isNullOrEmpty(id) ? null : id;
    }

    public static boolean hasHaloApp(String packageName, PackageManager packageManager) {
        if (packageName == null || packageManager == null) {
            return false;
        }
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
