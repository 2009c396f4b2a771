package com.velrenex.vento.inventaire
