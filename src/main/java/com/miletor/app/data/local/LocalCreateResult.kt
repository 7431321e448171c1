/*
 * Carries two counts, created and merged, plus a list of lemma strings.
 */
package com.miletor.app.data.local

data class LocalCreateResult(val created: Int, val merged: Int, val lemmas: List<String>)
