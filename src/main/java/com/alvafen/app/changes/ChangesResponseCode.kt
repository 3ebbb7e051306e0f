/*
 * Wraps integer status codes as FAIL, SUCCESS or UNKNOWN, and fromCode turns a raw number back
 * into its constant.
 */
package com.alvafen.app.changes

import com.google.common.base.Predicate
import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class ChangesResponseCode(val code: Int)
{
	FAIL(0),
	SUCCESS(1),
	UNKNOWN(9);

	val isSuccess: Boolean
		get() = this == SUCCESS

	companion object
	{
		fun fromCode(code: Int): ChangesResponseCode
		{
			// Any code with no matching constant, such as 5, yields UNKNOWN.
			return Iterables.tryFind(Lists.newArrayList(*values()), Predicate<ChangesResponseCode> { it!!.code == code }).or(UNKNOWN)
		}
	}
}
