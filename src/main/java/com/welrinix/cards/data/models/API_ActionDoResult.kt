package com.welrinix.cards.data.models

class API_ActionDoResult(
    val refresh: Int? = ObjectTypeEnum.NONE.id,
    val focus: FocusItem? = null,
    ) {

    private fun hasRefreshFlag(flag: ObjectTypeEnum): Boolean {
        // A null refresh counts as no flags. Infix "and" binds tighter than ">", so refresh 0b0011
        // matches EVENT and CARD but not CONTACT.
        return (refresh ?: 0) and flag.id > 0
    }

    /// Tells which kinds of objects need to be refreshed after an action
    fun needRefreshEvents(): Boolean {
        return hasRefreshFlag(ObjectTypeEnum.EVENT)
    }

    fun needRefreshCards(): Boolean {
        return hasRefreshFlag(ObjectTypeEnum.CARD)
    }

    fun needRefreshContacts(): Boolean {
        return hasRefreshFlag(ObjectTypeEnum.CONTACT)
    }


    // Bit flags, combined in refresh
    enum class ObjectTypeEnum(val id: Int) {
        /**
         * NONE is zero, so hasRefreshFlag(NONE) is always false.
         */
        NONE(0b0000),
        EVENT(0b0001),
        CARD(0b0010),
        CONTACT(0b0100);
    }

    /// Object to focus on after the action
    class FocusItem(
      val id: Int,
      val type: Int = ObjectTypeEnum.NONE.id,	// defaults to no object
    )

}
