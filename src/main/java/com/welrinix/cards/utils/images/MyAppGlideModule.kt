/*
 * Lets Glide's annotation processor generate GlideApp and GlideRequests used here.
 */
package com.welrinix.cards.utils.images

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
