/*
 * Two session kinds, INVENTAIRE and ACHAT, with no other values.
 */
package com.velrenex.vento.inventaire

enum class TypeSession { INVENTAIRE, ACHAT }
