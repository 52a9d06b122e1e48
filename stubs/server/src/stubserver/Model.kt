// Stand-in for the app's own server (not the real service): the JSON shapes that it sends and
// reads. Field names are the app's Kotlin property names (com.welrinix.cards.data.models.API_*),
// since the app's Gson has no @SerializedName. Every field has a default, so Gson keeps the
// default for a field that a request leaves out.
package stubserver

import java.util.Date

data class ApiPhone(var type: String? = null, var number: String? = null)

data class ApiPostalAddress(
    var line1: String? = null,
    var line2: String? = null,
    var city: String? = null,
    var state: String? = null,
    var postalCode: String? = null,
    var country: String? = null,
)

data class ApiSocialAccountType(var name: String? = null, var serviceUrl: String? = null)

data class ApiSocialAccount(
    var type: ApiSocialAccountType? = null,
    var userId: String? = null,
    var displayName: String? = null,
    var accountUrl: String? = null,
)

data class ApiCard(
    var id: Int = 0,
    var firstName: String? = null,
    var lastName: String? = null,
    var middleName: String? = null,
    var salutation: String? = null,
    var nameSuffix: String? = null,
    var companyName: String? = null,
    var title: String? = null,
    var eMail: String? = null,
    var website: String? = null,
    var image: String? = null,
    var description: String? = null,
    var postalAddress: ApiPostalAddress? = null,
    var phones: List<ApiPhone>? = emptyList(),
    var socialAccounts: List<ApiSocialAccount>? = emptyList(),
    var connectionToken: String? = null,
    var connectionUrl: String? = null,
    var exchangeUrl: String? = null,
    var isMyCard: Boolean? = null,
)

data class ApiGeoPoint(var lat: Float = 0f, var lng: Float = 0f)

data class ApiLocation(var description: String? = null, var geoPoint: ApiGeoPoint? = null)

data class ApiMedia(var url: String? = null, var rotation: Int? = 0)

data class ApiMediaItem(var id: Int = 0, var media: ApiMedia? = null)

data class ApiConnection(
    var id: Int = 0,
    var description: String? = null,
    var connectionType: Int = ConnectionType.MANUAL,
    var siteId: Int? = null,
    var introducedById: Int? = null,
    var dateCreated: Date? = null,
    var contact_id: Int = 0,
    var follow: Boolean = false,
    var location: ApiLocation? = null,
    var contact: ApiCard? = null,
    var tags: List<String>? = emptyList(),
    var media: List<ApiMediaItem>? = null,
    var siteTitle: String? = null,
    var myAssociatedCardIds: List<Int?>? = null,
    var myWasOnceOpened: Boolean = false,
)

/** API_Connection.ConnectionType ids. */
object ConnectionType {
    const val MANUAL = 0
    const val QR_CODE = 1
    const val NUMBER = 2
    const val INTRODUCE = 3
}

data class ApiPresentation(
    var id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var image: String? = null,
    var speakers: List<ApiCard>? = emptyList(),
)

data class ApiScheduleItem(
    var id: Int = 0,
    var type: Int = 0, // 0 REGULAR, 1 BREAK_TIME, 2 EXHIBITOR, 3 SPONSOR
    var startTime: String? = null,
    var duration: String? = null,
    var location: String? = null,
    var presentation: ApiPresentation? = null,
    var rateStartTime: String? = null,
    var rateEndTime: String? = null,
    var startDateTime: String? = null,
    var checkedIn: Boolean = false,
    var ratingScale: Int = 5,
    var skipCheckIn: Boolean = false,
)

data class ApiEventDay(
    var date: String? = null,
    var startTime: String? = null,
    var startDateTime: String? = null,
    var duration: String? = null,
    var title: String? = null,
    var schedule: List<ApiScheduleItem>? = emptyList(),
)

data class ApiEvent(
    var id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var logo: String? = null,
    var startDate: String? = null,
    var timeZone: Int = 0,
    var timeZoneCode: String? = null,
    var timeZoneOffset: String? = null,
    var brandCode: String? = null,
    var organizerId: Int? = null,
    var invitationCode: String? = null,
    var invitationToken: String? = null,
    var invitationUrl: String? = null,
    var address: ApiPostalAddress? = null,
    var tags: List<String>? = emptyList(),
    var hasSchedule: Boolean? = null,
    var eventDays: List<ApiEventDay>? = null,
    var attendees: List<ApiCard>? = null,
    var exhibitors: List<ApiCard>? = null,
    var sponsors: List<ApiCard>? = null,
)

data class ApiSimpleEvent(
    var id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var logo: String? = null,
    var startDate: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var timeZoneCode: String? = null,
    var organizerId: Int = 0,
    var address: ApiPostalAddress? = null,
    var published: Boolean = false,
)

data class ApiRatingInfo(var itemId: Int = 0, var lastRating: Float? = null, var checkedIn: Boolean = false)

data class ApiConfig(
    var shareCardTemplate: String? = null,
    var eventUrlTemplate: String? = null,
    var connectionUrlTemplate: String? = null,
    var publishingUrlTemplate: String? = null,
    var posterUrlTemplate: String? = null,
    var banner: String? = null,
    var aboutUrl: String? = null,
)

data class ApiDevice(
    var id: Int? = null,
    var token: String? = null,
    var type: String? = null,
    var osVersion: String? = null,
    var appVersion: String? = null,
    var userLocale: String? = null,
    var data: String? = null,
    var agent: String? = null,
    var context: List<Long?>? = null,
    var userId: Int? = null,
    var brand: String? = null,
)

data class ApiFocusItem(var id: Int = 0, var type: Int = 0)

/** refresh and focus.type use API_ActionDoResult.ObjectTypeEnum's bits. */
data class ApiActionDoResult(var refresh: Int? = 0, var focus: ApiFocusItem? = null)

object ObjectType {
    const val NONE = 0
    const val EVENT = 1
    const val CARD = 2
    const val CONTACT = 4
}

data class ApiServerBCRResult(var imageRotation: Int = 0, var card: ApiCard = ApiCard())
