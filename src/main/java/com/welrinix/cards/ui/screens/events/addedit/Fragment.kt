/*
 * Runs a form screen that creates, edits or clones an event, depending on whether the arguments
 * carry an event id and a clone flag. View model observers fill the form when a loaded event
 * reaches DONE. Edits are kept partly in the field texts and partly in the lastDateTime, lastFrom,
 * lastTo and lastAddress fields, because the picker dialogs store machine-format values apart from
 * the displayed text. trySave checks these values, builds an API_SimpleEvent and hands it to the
 * view model, and the saving and deleting observers navigate back once done. The photo flow goes
 * through the crop activity and Glide, and the timezone dialog uses the nested adapter, which
 * groups zone ids by raw UTC offset.
 */
package com.welrinix.cards.ui.screens.events.addedit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseFragment
import com.welrinix.base.filterPass
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_PostalAddress
import com.welrinix.cards.data.models.API_SimpleEvent
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.ui.views.contacts_list.GroupVH
import com.welrinix.cards.utils.highlightedText
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.parseTime
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.twoDigits
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import com.theartofdev.edmodo.cropper.CropImage
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.TimeZone
import kotlin.math.absoluteValue
import org.jetbrains.anko.alert
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class Fragment : BaseFragment<ViewModel>(R.layout.fragment_events_add_edit,
    menuId = R.menu.menu_add_edit_events,
    viewModelClass = ViewModel::class.java,
    separateViewModelsFromActivity = true,
) {

    /**
     * Holds the start as "yyyy-MM-ddT00:00:00" from editDate, or the loaded event's startDate as
     * received. The two paths that fill the date field also set this value, and trySave unwraps it
     * with !! after checking only the date field's text.
     */
    var lastDateTime: String? = null
    /**
     * lastFrom and lastTo hold picked times as "HH:mm:00", for example 9:05 becomes "09:05:00".
     * Null means no time was chosen. When an event loads, lastFrom is the server's startTime
     * string unchanged.
     */
    var lastFrom: String? = null
    var lastTo: String? = null
    /**
     * The address shown in the address field. It prefills the address dialog and is sent unchanged
     * in the saved event.
     */
    var lastAddress: API_PostalAddress? = null

    /**
     * True when the arguments are null or lack ARG_EVENT_ID. A clone opened with an event id
     * therefore has actionCreateNew false and actionClone true, so later checks test both.
     */
    val actionCreateNew get() = arguments?.containsKey(ARG_EVENT_ID) != true
    val actionClone get() = arguments?.containsKey(ARG_ACTION_CLONE) == true

    override fun initViews() {
        activity.setKeyboardModePan()

        // The change-photo button stays hidden until Glide reports a loaded image in setImage.
        requireView().findViewById<ImageView>(R.id.image).background = null
        requireView().findViewById<ImageView>(R.id.button_change_photo).visible(false)

        initFields()
        requireView().findViewById<MyCardsPager>(R.id.pager).setOnCardSelectedListener {
            viewModel.cardSelected(it)
        }
        requireView().findViewById<MyCardsPager>(R.id.pager).styleLight()

        // The result of viewModel.viewReady for these arguments picks the title: false gives the
        // create title, otherwise the clone flag chooses between the clone and edit titles.
        val title = when {
            !viewModel.viewReady(arguments) -> R.string.deprecated_create_event
            actionClone -> R.string.deprecated_clone_event
            else -> R.string.deprecated_edit_event
        }
        activity.setTitle(title)

        // Passing null hides the image view, so the form starts with only the add-photo button.
        setImage(null)
    }

    override fun initActions() {
        // Both photo buttons share setOrChangeImage, which decides between picking directly and
        // offering change or delete.
        requireView().findViewById<ImageView>(R.id.button_add_photo).setOnClickListenerWithLogging { setOrChangeImage() }
        requireView().findViewById<ImageView>(R.id.button_change_photo).setOnClickListenerWithLogging { setOrChangeImage() }
        requireView().findViewById<Button>(R.id.button_save).setOnClickListenerWithLogging { trySave() }
        requireView().findViewById<ImageView>(R.id.image).setOnClickListenerWithLogging { }
    }

    override fun initObservers() {
        // Each LiveData is observed with this fragment as owner, so callbacks stop when the
        // fragment's lifecycle ends.
        viewModel.saving.observe(this, this::observeOnSaving)
        viewModel.deleting.observe(this, this::observeOnDeleting)
        viewModel.event.observe(this, this::observeOnEvent)
        viewModel.cards.observe(this, this::observeOnCards)
        viewModel.organizerId.observe(this, this::observeOnOrganizerId)
        viewModel.eventLogoPresented.observe(this, this::observeOnEventLogoPresented)
    }

    private fun observeOnEventLogoPresented(presented: Boolean) {
    }

    private fun setOrChangeImage() {
        // With no image selected in the view model, the picker opens straight away. Otherwise a
        // dialog offers to pick a new image or to remove the current one.
        if (!viewModel.imageSelected())
            selectImage()
        else
            requireActivity().alert {
                titleResource = R.string.deprecated_image
                positiveButton(R.string.deprecated_change) { selectImage() }
                negativeButton(R.string.deprecated_delete) { deleteImage() }
            }.show()
    }

    private fun deleteImage() {
        // The view is cleared first, then the view model drops its image path.
        setImage(null)
        viewModel.deleteImage()
    }

    private fun selectImage() {
        // Opens the crop activity with a square frame and a minimum result of 400 by 400 pixels.
        // Starting it with this fragment sends the result to onActivityResult below, and context!!
        // throws if the fragment is detached.
        CropImage.activity()
            .setAspectRatio(1, 1)
            .setMinCropResultSize(400, 400)
            .start(context!!, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the crop request code is handled here. On success the local file path from the
        // result uri goes to the view model and is shown at once. On the crop error code a toast
        // shows the error text, and any other result code, such as a cancel, changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val path = result.uri.path
                    viewModel.updateImagePath(path)
                    setImage(path)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = result.error
                    Toast.makeText(requireActivity(), error?.localizedMessage ?: error.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // super is still called for every request code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setImage(source: String?) {
        // A null or empty source hides the image view. Anything else is loaded centre-cropped into
        // it through Glide with a progress indicator.
        if (source.isNullOrEmpty())
            requireView().findViewById<ImageView>(R.id.image).visible(false)
        else {
            requireView().findViewById<ImageView>(R.id.image).visible(true)

            GlideApp.with(activity)
                .loadWithProgress(source)
                .centerCrop()
                .addListener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the drawable into the image view as
                        // usual, after the change-photo button is shown.
                        requireView().findViewById<ImageView>(R.id.button_change_photo).visible(true)
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure handling is skipped and the change button stays hidden.
                        return true
                    }
                })
                .into(requireView().findViewById(R.id.image))
        }
    }

    private fun observeOnOrganizerId(organizerId: Int?) {
        // Selects the pager card matching the organizer id. The value can be null.
        requireView().findViewById<MyCardsPager>(R.id.pager).select(organizerId)
    }

    private fun observeOnCards(request: Request<Array<API_Card>>) {
        // Only a finished request fills the pager, and its data is assumed non-null then.
        if (request.state == RequestState.DONE) {
            requireView().findViewById<MyCardsPager>(R.id.pager).setData(request.data!!)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The delete item only opens a confirmation. super still runs for every item.
        if (item.itemId == R.id.menu_delete_event) askDeleteEvent()
        return super.onOptionsItemSelected(item)
    }

    private fun askDeleteEvent() {
        // The dialog cannot be dismissed by tapping outside. OK calls deleteEvent, whose outcome
        // arrives through observeOnDeleting.
        requireActivity().alert {
            titleResource = R.string.deprecated_title_delete_event
            messageResource = R.string.deprecated_message_ask_delete_user_event_with_caution
            positiveButton(R.string.deprecated_ok) { viewModel.deleteEvent() }
            negativeButton(R.string.deprecated_cancel) {}
            isCancelable = false
        }.show()
    }

    private fun observeOnEvent(request: Request<API_Event>) {
        if (request.state == RequestState.DONE) {
            // A finished event request overwrites the form fields and the stored values with the
            // event's data.
            val event = request.data!!

            requireView().findViewById<EditableField>(R.id.name).text = event.title
            requireView().findViewById<EditableField>(R.id.description).text = event.description ?: ""

            val date = parseDate(event.startDate)
            lastDateTime = event.startDate
            // threeten's monthValue runs from 1 to 12 while DateFormatSymbols months start at
            // index 0, hence the minus one. take(3) shortens the locale's month name, so month 3,
            // day 7 shows the first three letters of that month, then 7, then the year.
            requireView().findViewById<EditableField>(R.id.date).text = "${DateFormatSymbols().months[date.monthValue - 1].take(3)} ${date.dayOfMonth} ${date.year}"

            // Only the first event day is read. If it has no startTime, the time fields, lastFrom
            // and lastTo are left as they were.
            val eventTimeString = event.eventDays?.firstOrNull()?.startTime
            eventTimeString?.let {
                // eventDays!! holds here because a non-null startTime could only come from a
                // non-null eventDays.
                val eventTimeDuration = parseTime(event.eventDays!!.firstOrNull()?.duration)

                val startTime = parseTime(it)
                lastFrom = it
                requireView().findViewById<EditableField>(R.id.from).text = "${startTime.hour}:${startTime.minute.twoDigits()}"

                // The end is the start plus the duration's hours and minutes, and LocalTime wraps
                // past midnight. A 22:30 start with a 02:00 duration ends at 00:30, which trySave
                // then rejects because the start is not before the end.
                val endTime = startTime.plusHours(eventTimeDuration.hour.toLong()).plusMinutes(eventTimeDuration.minute.toLong())
                // Stored as "HH:mm:00" to match editTime's format, while the display below leaves
                // the hour unpadded, for example "9:05".
                lastTo = endTime.hour.twoDigits() + ":" + endTime.minute.twoDigits() + ":00"
                requireView().findViewById<EditableField>(R.id.to).text = "${endTime.hour}:${endTime.minute.twoDigits()}"
            }
            // The visible text and the stored times are cleared. lastDateTime still holds the
            // source event's value. Because trySave checks the date field text, a clone cannot be
            // saved until a date is picked again.
            if (actionClone) {
                lastFrom = null
                lastTo = null
                requireView().findViewById<EditableField>(R.id.date).text = ""
                requireView().findViewById<EditableField>(R.id.from).text = ""
                requireView().findViewById<EditableField>(R.id.to).text = ""
            }
            // Replaces the device default set in initFields, and blanks the field when the event
            // has no zone code.
            requireView().findViewById<EditableField>(R.id.timezone).text = event.timeZoneCode ?: ""

            requireView().findViewById<EditableField>(R.id.address).text = event.address?.toString() ?: ""
            // Keeping the address object lets the dialog prefill each line rather than parse the
            // field's text.
            lastAddress = event.address

            setImage(Images.getUrl(event.logo))
            // Clones hide the delete item. If the menu is not created yet, nothing changes.
            menu?.findItem(R.id.menu_delete_event)?.isVisible = !actionClone
        }
    }

    private fun observeOnSaving(request: Request<API_Event>) {
        // After a successful save, new events and clones pop back to the main destination, while
        // plain edits call close(). The saved-event message is passed on to observeOnUiState.
        this.observeOnUiState(request, doneAction = {
            if (actionCreateNew || actionClone)
                nav.popBackStack(R.id.main, false)
            else close()
        }, gracefulDoneMessage = R.string.deprecated_event_saved)
    }

    private fun observeOnDeleting(request: Request<Unit>) {
        // A successful delete always pops back to the main destination, with the deleted message.
        this.observeOnUiState(request, doneAction = {
            nav.popBackStack(R.id.main, false)
        }, gracefulDoneMessage = R.string.deprecated_toast_deleted)
    }

    /**
     * Gives each field its hint and input type, and sends input for date, from, to, timezone and
     * address through the dialogs defined below.
     */
    private fun initFields() {
        // styling fields
        arrayListOf(
            requireView().findViewById<EditableField>(R.id.name),
            requireView().findViewById<EditableField>(R.id.description),
            requireView().findViewById<EditableField>(R.id.date),
            requireView().findViewById<EditableField>(R.id.from),
            requireView().findViewById<EditableField>(R.id.to),
            requireView().findViewById<EditableField>(R.id.timezone),
            requireView().findViewById<EditableField>(R.id.address)
        ).forEach(this::styleAsEvent)
        // styling and customizing fields
        requireView().findViewById<EditableField>(R.id.name).setHintAndType(getString(R.string.deprecated_label_add_event_name), EditableField.Type.FIRST_UPPERCASE)
        requireView().findViewById<EditableField>(R.id.date).setHintAndType(getString(R.string.deprecated_date), EditableField.Type.FIRST_UPPERCASE)
        requireView().findViewById<EditableField>(R.id.description).apply {
            setMultiline(1)
            setHintAndType(getString(R.string.deprecated_label_add_event_description), EditableField.Type.MULTILINE)
        }
        requireView().findViewById<EditableField>(R.id.from).setHintAndType(getString(R.string.deprecated_from), EditableField.Type.FIRST_UPPERCASE)
        requireView().findViewById<EditableField>(R.id.to).setHintAndType(getString(R.string.deprecated_to), EditableField.Type.FIRST_UPPERCASE)
        requireView().findViewById<EditableField>(R.id.timezone).apply {
            setHintAndType(getString(R.string.deprecated_timezone), EditableField.Type.FIRST_UPPERCASE)
            // The timezone field starts with the device's default zone id until a loaded event
            // replaces it.
            text = TimeZone.getDefault().id
        }
        requireView().findViewById<EditableField>(R.id.timezone).setCustomInputMethod { editTimezone() }
        requireView().findViewById<EditableField>(R.id.date).setCustomInputMethod { editDate() }
        requireView().findViewById<EditableField>(R.id.from).setCustomInputMethod { editTime(requireView().findViewById(R.id.from)) }
        requireView().findViewById<EditableField>(R.id.to).setCustomInputMethod { editTime(requireView().findViewById(R.id.to)) }
        requireView().findViewById<EditableField>(R.id.address).setHintAndType(getString(R.string.deprecated_label_address), EditableField.Type.FIRST_UPPERCASE)
        requireView().findViewById<EditableField>(R.id.address).setCustomInputMethod { editAddress() }
    }

    private fun styleAsEvent(field: EditableField) {
    }

    private fun editTimezone() {
        // Inflated with no parent because the view becomes the dialog's custom view.
        val view = layoutInflater.inflate(R.layout.dialog_timezone_select, null)

        val demoTz = listOf(
            TimezoneItem("Tomsk", 7),
            TimezoneItem("Yurga", 7),
            TimezoneItem("Novosibirsk", 7),
            TimezoneItem("Moscow", 4),
            TimezoneItem("Rostov", 4)
        )
        // The adapter starts with no groups. Its data comes from update once the dialog is
        // showing.
        val adapter = TimezoneAdapter(activity.layoutInflater, ArrayList())

        view.findViewById<EditText>(R.id.filter).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every text change refilters the full list.
                adapter.filter(s.toString())
            }
        })

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // The dialog handle is kept so the item click below can dismiss it.
        val di = requireActivity().alert {
            titleResource = R.string.deprecated_title_select_timezone
            customView = view
        }.show()

        // Builds one item per zone id the JVM knows, using rawOffset in milliseconds, which leaves
        // out daylight saving. update applies the current filter, empty at first, so every group
        // starts collapsed.
        TimeZone
            .getAvailableIDs()
            .map { it to TimeZone.getTimeZone(it) }
            .map { it.first to it.second.rawOffset }
            .map { (id, offset) -> TimezoneItem(id, offset) }.let {
                adapter.update(it)
            }

        // Set after the data so a tap writes the chosen id into the timezone field and closes the
        // dialog.
        adapter.clickAction = {
            requireView().findViewById<EditableField>(R.id.timezone).text = it.timezone
            di.dismiss()
        }
    }

    private fun editDate() {
        // The picker opens on today's date from the device calendar, not on the date already in
        // the field.
        val localTime = Calendar.getInstance()
        val year = localTime.get(Calendar.YEAR)
        val month = localTime.get(Calendar.MONTH)
        val day = localTime.get(Calendar.DATE)

        DatePickerDialog(context, R.style.AppTheme_Events_Dialogs, { _, selYear, selMonth, selDay ->
            lastDateTime = "$selYear-${(selMonth + 1).twoDigits()}-${selDay.twoDigits()}T00:00:00"
            // The display indexes the month names with selMonth directly, since both start at 0.
            requireView().findViewById<EditableField>(R.id.date).text = "${DateFormatSymbols().months[selMonth].take(3)} $selDay $selYear"
        }, year, month, day).show()
    }

    private fun editTime(field: EditableField) {
        //TimePickerDialog
        val is24hr = DateFormat.is24HourFormat(App.context)
        val localTime = Calendar.getInstance()
        val hour = localTime.get(Calendar.HOUR_OF_DAY)
        val min = localTime.get(Calendar.MINUTE)
        TimePickerDialog(context, R.style.AppTheme_Events_Dialogs, { _, selHour, selMin ->
            val timeStr = selHour.twoDigits() + ":" + selMin.twoDigits() + ":00"
            // Field identity picks the stored value, so a 14:05 pick in the from field sets
            // lastFrom to "14:05:00".
            if (field == requireView().findViewById<EditableField>(R.id.from)) lastFrom = timeStr
            else if (field == requireView().findViewById<EditableField>(R.id.to)) lastTo = timeStr

            // The 24-hour display pads only the minutes, so 9:05 shows as "9:05".
            if (is24hr) field.text = "$selHour:${String.format("%02d", selMin)}"
            else {
                val time = LocalTime.of(selHour, selMin)
                // h counts hours from 1 to 12, so 12:30 in the afternoon shows as "12:30 PM". The
                // AM/PM text follows the default locale.
                val display = time.format(DateTimeFormatter.ofPattern("h:mm a"))
                field.text = display
            }
        }, hour, min, is24hr).show()
    }

    private fun editAddress() {
        // The current address is captured once to prefill the five inputs.
        val existingAddress = lastAddress
        val view = layoutInflater.inflate(R.layout.layout_address_input, null)
        val hintColor = Color.WHITE
        val textColor = view.resources.getColor(R.color.main_dark)
        arrayOf<EditableField>(
            view.findViewById(R.id.line1),
            view.findViewById(R.id.line2),
            view.findViewById(R.id.city),
            view.findViewById(R.id.state),
            view.findViewById(R.id.zip)
        ).forEach {
            it.setHintColor(hintColor)
            it.setTextColor(textColor)
        }
        // line1 and zip get the rounded top and bottom backgrounds and the middle lines plain
        // rectangles, so the inputs read as one stacked block. zip uses a numeric input type.
        view.findViewById<EditableField>(R.id.line1).apply {
            setHintAndType(getString(R.string.deprecated_hint_address_line1), EditableField.Type.FIRST_UPPERCASE)
            text = existingAddress?.line1 ?: ""
            setBackground(R.drawable.background_round6_top_events)
        }
        view.findViewById<EditableField>(R.id.line2).apply {
            setHintAndType(getString(R.string.deprecated_hint_address_line2), EditableField.Type.FIRST_UPPERCASE)
            text = existingAddress?.line2 ?: ""
            setBackground(R.drawable.background_rect_events)
        }
        view.findViewById<EditableField>(R.id.city).apply {
            setHintAndType(getString(R.string.deprecated_hint_address_city), EditableField.Type.FIRST_UPPERCASE)
            text = existingAddress?.city ?: ""
            setBackground(R.drawable.background_rect_events)
        }
        view.findViewById<EditableField>(R.id.state).apply {
            setHintAndType(getString(R.string.deprecated_hint_address_state), EditableField.Type.FIRST_UPPERCASE)
            text = existingAddress?.state ?: ""
            setBackground(R.drawable.background_rect_events)
        }
        view.findViewById<EditableField>(R.id.zip).apply {
            setHintAndType(getString(R.string.deprecated_hint_address_zip), EditableField.Type.NUMBER_GENERIC)
            text = existingAddress?.postalCode ?: ""
            setBackground(R.drawable.background_round6_bottom_events)
        }
        requireActivity().alert {
            titleResource = R.string.deprecated_title_enter_address
            customView = view
            // OK builds and stores the address through saveAndCloseDialog. Cancel leaves
            // lastAddress and the field untouched.
            positiveButton(R.string.deprecated_ok) { saveAndCloseDialog(view, it) }
            negativeButton(R.string.deprecated_cancel) {}
        }.show()
    }

    /**
     * Builds a new address from the five inputs even when all are empty, replaces lastAddress and
     * shows its toString in the form.
     */
    fun saveAndCloseDialog(view: View, di: DialogInterface) {
        val address = API_PostalAddress(
            line1 = view.findViewById<EditableField>(R.id.line1).text,
            line2 = view.findViewById<EditableField>(R.id.line2).text,
            city = view.findViewById<EditableField>(R.id.city).text,
            state = view.findViewById<EditableField>(R.id.state).text,
            postalCode = view.findViewById<EditableField>(R.id.zip).text
        )
        lastAddress = address
        requireView().findViewById<EditableField>(R.id.address).text = address.toString()
        di.dismiss()
    }

    private fun trySave() {
        // Checks run in order: name, date text, then times. The first failure shows a toast and
        // stops the save.
        val name = requireView().findViewById<EditableField>(R.id.name).text
        if (name.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.deprecated_error_fill_event_name, Toast.LENGTH_SHORT).show()
            return
        }

        val date = requireView().findViewById<EditableField>(R.id.date).text
        if (date.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.deprecated_error_fill_event_date, Toast.LENGTH_SHORT).show()
            return
        }

        when {
            // Exactly one of from and to being set is an error. With both empty, the event is
            // saved without times.
            !lastFrom.isNullOrEmpty() && lastTo.isNullOrEmpty() ||
                    lastFrom.isNullOrEmpty() && !lastTo.isNullOrEmpty() -> {
                Toast.makeText(requireActivity(), R.string.deprecated_error_time_from_to_not_filled, Toast.LENGTH_SHORT).show()
                return
            }
            // With both set, the start must be strictly before the end, so equal times are
            // refused. Comparing times of one day means "22:00:00" to "01:00:00" also fails.
            !lastFrom.isNullOrEmpty() && !lastTo.isNullOrEmpty() -> {
                val start = parseTime(lastFrom)
                val end = parseTime(lastTo)
                if (!start.isBefore(end)) {
                    Toast.makeText(requireActivity(), R.string.deprecated_error_time_from_not_before, Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        // Every form value is read only after all checks have passed.
        val name2 = requireView().findViewById<EditableField>(R.id.name).text
        val description = requireView().findViewById<EditableField>(R.id.description).text
        // Throws if no date was ever stored. The date-text check above is the only guard.
        val startDate = lastDateTime!!
        val startTime = lastFrom
        val endTime = lastTo
        // Throws if the field's text is null. An empty string passes.
        val timeZoneCode = requireView().findViewById<EditableField>(R.id.timezone).text!!
        // This blocks the calling thread until the query returns. The view model's save replaces
        // this organizer with the pager's selection. first() throws if the list is empty.
        val clientId = DB_MainThread.cardsDAO().getAllMy().blockingGet().first().id
        // The description may be null or empty. lastAddress may be null when no address was
        // entered.
        val event = API_SimpleEvent(title = name2,
            description = description,
            timeZoneCode = timeZoneCode,
            startDate = startDate,
            startTime = startTime,
            endTime = endTime,
            organizerId = clientId,
            address = lastAddress)
        // The outcome arrives through observeOnSaving.
        viewModel.save(event)
    }

    /**
     * A zone id with its raw UTC offset in milliseconds. The parcel constructor reads the string
     * and then the int, in the same order writeToParcel writes them, and throws on a null string.
     */
    class TimezoneItem(val timezone: String, val rawOffset: Int) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt()) {
        }

        /**
         * A null parcel writes nothing.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(timezone)
            parcel?.writeInt(rawOffset)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TimezoneItem> {
            override fun createFromParcel(parcel: Parcel): TimezoneItem {
                return TimezoneItem(parcel)
            }

            override fun newArray(size: Int): Array<TimezoneItem?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Keeps the full zone list in data and rebuilds the visible groups from it on every filter.
     * The groups passed to the constructor are only the starting content.
     */
    class TimezoneAdapter(val layoutInflater: LayoutInflater, tmp: List<ExpandableGroup<TimezoneItem>>) : ExpandableRecyclerViewAdapter<GroupVH, ChildVH>(tmp) {
        private var selectionMode = false

        private var data: List<TimezoneItem> = emptyList()
            private set

        /**
         * Holds the filter after spaces are replaced. update reapplies it, and child rows use it
         * for highlighting.
         */
        private var currentFilter: String = ""

        private val selectedItemIds = HashSet<Int>()
        var clickAction: (TimezoneItem) -> Unit = { }

        /**
         * New data is shown through the last filter, so text typed before the data arrived still
         * applies.
         */
        fun update(data: List<TimezoneItem>) {
            this.data = data
            filter(currentFilter)
        }

        override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): GroupVH {
            val view = layoutInflater.inflate(R.layout.item_timezone_group, parent, false)
            return GroupVH(view)
        }

        override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): ChildVH {
            val v = layoutInflater.inflate(R.layout.item_timezone, parent, false)
            return ChildVH(v)
        }

        /**
         * Groups items by raw offset, sorts the groups from west to east and titles each one
         * "GMT±hh:mm". An offset of 19800000 ms is 19800 s, which gives "GMT+05:30". An offset of
         * -18000000 gives "GMT-05:00", and zero counts as "+".
         */
        private fun groupByGMT(data: List<TimezoneItem>) =
            data
                .asSequence()
                .groupBy { it.rawOffset }
                .toList()
                .sortedBy { (offset, _) -> offset }
                .map { (offset, items) ->
                    val utcSeconds = offset / 1000
                    // ofSecondOfDay needs a value below one day, which holds for the absolute size
                    // of any of these offsets.
                    val timeStr = LocalTime.ofSecondOfDay(utcSeconds.absoluteValue.toLong())
                    val pre = if (utcSeconds >= 0) "+" else "-"
                    val tzStr = "GMT$pre${timeStr.hour.twoDigits()}:${timeStr.minute.twoDigits()}"
                    ExpandableGroup(tzStr, items)
                }

        fun filter(filter: String) {
            // Spaces become underscores so typed text can line up with ids written with
            // underscores, such as "America/New_York". The match itself is decided by filterPass.
            val cleaned = filter.replace(' ', '_')
            currentFilter = cleaned
            val filtered = data.filter { it.timezone.filterPass(cleaned) }
            expandableList.groups = groupByGMT(filtered)
            // The expanded flags are resized to the new group count. Every group is expanded while
            // a filter is typed and collapsed when it is empty.
            expandableList.expandedGroupIndexes = BooleanArray(groups.size)
            expandableList.expandedGroupIndexes.fill(cleaned.isNotEmpty())
            // A full refresh is needed because both the groups and their expanded flags were
            // replaced.
            notifyDataSetChanged()
        }

        override fun onBindChildViewHolder(holder: ChildVH?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {
            // The listener is set again on every bind, so a recycled row always reports its
            // current item to clickAction.
            val item = group?.items?.get(childIndex) as TimezoneItem
            holder?.bind(item, currentFilter)
            holder?.view?.setOnClickListenerWithLogging {
                clickAction(item)
            }
        }

        override fun onBindGroupViewHolder(holder: GroupVH?, flatPosition: Int, group: ExpandableGroup<*>?) {
            // Group rows show only the GMT title, with no selection state.
            holder?.bind(title = group?.title ?: "", selection = null)
        }
    }

    class ChildVH(val view: View) : ChildViewHolder(view) {
        /**
         * Each holder reads the highlight colour from the application resources when it is
         * created.
         */
        val HIGHLIGHT_COLOR = App.context.resources.getColor(R.color.RD_accent)
        fun bind(item: TimezoneItem, filter: String) {
            // Text matching the filter is highlighted in the zone id.
            view.findViewById<TextView>(R.id.title).text = highlightedText(item.timezone, filter, HIGHLIGHT_COLOR)
        }
    }
}
