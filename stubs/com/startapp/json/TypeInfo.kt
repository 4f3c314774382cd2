// Stand-in for the JSON mapper's field annotation (com.startapp.json.TypeInfo) that the ixnedor config
// classes carry: it tells the mapper a field's nested or collection types.
package com.startapp.json

import kotlin.reflect.KClass

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class TypeInfo(
    val complex: Boolean = false,
    val type: KClass<*> = Any::class,
    val value: KClass<*> = Any::class
)
