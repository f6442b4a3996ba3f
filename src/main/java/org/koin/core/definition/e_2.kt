/*
 * Builds BeanDefinition objects from a definition lambda, a qualifier, options and secondary
 * types. a and c are inline with a reified T, so the class comes from the call site's type
 * argument, while d takes the class as a parameter for callers that hold only a KClass. All three
 * pass their arguments to the BeanDefinition constructor in the same order, with scopeQualifier
 * first and options last. a uses Kind.Factory, and c and d use Kind.Single.
 */
package org.koin.core.definition

import kotlin.reflect.KClass
import org.koin.core.scope.Scope

object e_2 {

	/**
	 * Creates a factory definition for [T]
	 */
	@Suppress("UNCHECKED_CAST")
	inline fun <reified T : Any> a(
		qualifier: g8.a_2? = null,
		noinline definition: Scope.(f8.a_2) -> T,
		options: Options,
		secondaryTypes: List<KClass<*>> = emptyList(),
		scopeQualifier: g8.a_2
	): BeanDefinition<T> {
		val clazz = T::class as KClass<T>
		return BeanDefinition(
			scopeQualifier,
			clazz,
			qualifier,
			definition,
			Kind.Factory,
			secondaryTypes,
			options
		)
	}

	/**
	 * Creates a single definition for [T]
	 */
	@Suppress("UNCHECKED_CAST")
	inline fun <reified T : Any> c(
		qualifier: g8.a_2? = null,
		noinline definition: Scope.(f8.a_2) -> T,
		options: Options,
		secondaryTypes: List<KClass<*>> = emptyList(),
		scopeQualifier: g8.a_2
	): BeanDefinition<T> {
		val clazz = T::class as KClass<T>
		return BeanDefinition(
			scopeQualifier,
			clazz,
			qualifier,
			definition,
			Kind.Single,
			secondaryTypes,
			options
		)
	}

	/**
	 * Creates a single definition for the given [clazz]
	 */
	fun d(
		clazz: KClass<*>,
		qualifier: g8.a_2? = null,
		definition: Scope.(f8.a_2) -> Any?,
		options: Options,
		secondaryTypes: List<KClass<*>> = emptyList(),
		scopeQualifier: g8.a_2
	): BeanDefinition<*> {
		val beanDef = BeanDefinition(
			scopeQualifier,
			clazz,
			qualifier,
			definition,
			Kind.Single,
			secondaryTypes,
			options
		)
		return beanDef
	}

}
