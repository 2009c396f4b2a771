package com.velrenex.vento.inventaire

/**
 * The serial number is the key, so each number maps to one product.
 */
private const val SQL_SERIES =
    "CREATE TABLE IF NOT EXISTS series (" +
        "numero TEXT PRIMARY KEY, id_produit INTEGER NOT NULL)"
