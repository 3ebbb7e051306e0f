/*
 * Holds the product list, creating an empty list whenever it is null, and looks products up by
 * vendor and product code.
 */
package com.alvafen.rest;

import com.alvafen.domain.Product;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The product catalogue (answer of RestAPI.getAllProducts), also stored locally by
 * ProductsManager. The server may send fresh credentials along with it.
 */
public class Products
{
	/**
	 * The only exposed field, so a Gson that skips unexposed fields writes the list and not the
	 * credentials.
	 */
	@Expose
	@SerializedName("products") private List<Product> productList = Lists.newArrayList();

	@SerializedName("credentials") private CreateSessionResponse.Credentials credentials;

	public Products()
	{
	}

	public List<Product> getProductList()
	{
		if (productList == null)
		{
			productList = Lists.newArrayList();
		}
		return productList;
	}

	public CreateSessionResponse.Credentials getCredentials()
	{
		return credentials;
	}

	/**
	 * A linear scan that returns the first product whose vendor and product codes both match, or
	 * absent.
	 */
	public Optional<Product> find(int vendor, int product)
	{
		for (Product p : getProductList())
		{
			if (p.getVendorCode() == vendor && p.getProductCode() == product)
			{
				return Optional.of(p);
			}
		}
		return Optional.absent();
	}
}
