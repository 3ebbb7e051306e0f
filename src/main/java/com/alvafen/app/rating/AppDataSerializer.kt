/*
 * Converts AppData to and from JSON with Gson, limited to @Expose properties. A null string
 * deserializes to a new default AppData instead of failing, and a new Gson instance is built on
 * every call.
 */
package com.alvafen.app.rating

import com.alvafen.persistence.Serializer
import com.google.gson.GsonBuilder
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataSerializer : Serializer<AppData> {

    override fun serialize(data: AppData): String {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        return builder.create().toJson(data)
    }

    override fun deserialize(stringData: String?): AppData {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        val gson = builder.create()
        return if (stringData != null) gson.fromJson(stringData, AppData::class.java) else AppData()
    }
}
