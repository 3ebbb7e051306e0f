/*
 * Converts the product catalogue to JSON and back with a default Gson. Reading never returns null,
 * and it points each firmware back at the product that lists it.
 */
package com.alvafen.persistence;

import com.alvafen.domain.Firmware;
import com.alvafen.domain.Product;
import com.alvafen.rest.Products;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.androidannotations.annotations.EBean;

/**
 * Stores the product catalogue as JSON. On reading, each firmware is linked back to its product.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProductsSerializer implements Serializer<Products> {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public String serialize(Products data) {
        return gson.toJson(data, Products.class);
    }

    /**
     * No text gives an empty catalogue.
     */
    @Override
    public Products deserialize(String data) {
        // Null or empty text, and text that Gson reads as null, gives an empty catalogue.
        if (data == null || data.isEmpty()) {
            return new Products();
        }
        Products products = gson.fromJson(data, Products.class);
        if (products == null) {
            return new Products();
        }
        // Null products and null firmwares are skipped; every other firmware gets its product set.
        if (products.getProductList() != null) {
            for (Product product : products.getProductList()) {
                if (product == null) {
                    continue;
                }
                for (Firmware firmware : product.getFirmwares()) {
                    if (firmware != null) {
                        firmware.setProduct(product);
                    }
                }
            }
        }
        return products;
    }
}
