/*
 * The three top-level sections of the UI, held in StoreViewModel.tab.
 */
package com.veldevan.store

enum class Tab { Store, Updates, Me }
