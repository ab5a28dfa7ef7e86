package com.zalrobex.utils.location.domain.model

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable

/** A location fix from one of the location clients. */
interface WeplanLocation : LocationReadable
