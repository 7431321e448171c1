/*
 * Four roles, LEMMA, MEANING, POS and OTHER, visible only inside this module.
 */
package com.miletor.app.ui.components

internal enum class HeaderRole { LEMMA, MEANING, POS, OTHER }
