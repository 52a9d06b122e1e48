/*
 * Groups nullable configuration strings, all defaulting to null; API_Card.shareData fills
 * "{token}" in connectionUrlTemplate.
 */
package com.welrinix.cards.data.models

class API_Config(

  val shareCardTemplate: String? = null,

  val eventUrlTemplate: String? = null,


  val connectionUrlTemplate: String? = null,

  val publishingUrlTemplate: String? = null,

  val posterUrlTemplate: String? = null,


  val banner: String? = null,

  val aboutUrl: String? = null,

)
