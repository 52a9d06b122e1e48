/*
 * Shows the contacts to export and shares them as a CSV file. The ViewModel gets the fragment
 * arguments, and each list it emits through operationConnections fills the list and the count
 * label. Tapping export turns the latest emitted list into a CSV file under the app's files
 * directory and sends it through a FileProvider URI with ACTION_SEND. When that send activity
 * returns under RC_EXPORT, the screen closes.
 */
package com.welrinix.cards.ui.screens.cards.contacts.export

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.screens.cards.contacts.ViewModel
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.ui.views.contacts_list.ContactsList
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import timber.log.Timber
import java.io.File
import java.io.FileWriter

/**
 * Shows the contacts to export, writes them to a CSV file and shares it via [Intent.ACTION_SEND].
 */
class Fragment :
    BaseFragment<ViewModel>(
        R.layout.fragment_export,
        R.string.auto_exportAction,
        viewModelClass = ViewModel::class.java,
        screenName = Analytics.Screen.ExportContacts
    ) {

    /**
     * Request code that links the send launch in exportSelected to the branch in onActivityResult
     * that closes the screen.
     */
    companion object {
        var RC_EXPORT = 10009
            private set
    }

    override fun initViews() {
        // Left blank until the first emitted list sets the plural count text.
        requireView().findViewById<TextView>(R.id.label).text = ""
        // Makes the list display-only: sorted by name, with no refresh, filter, search, top
        // buttons or action bar, and an empty click handler.
        requireView().findViewById<ContactsList>(R.id.contacts).sortByName()
        requireView().findViewById<ContactsList>(R.id.contacts).setSwipeRefreshEnabled(false)
        requireView().findViewById<ContactsList>(R.id.contacts).setFilterVisible(false)
        requireView().findViewById<ContactsList>(R.id.contacts).setSearchVisible(false)
        requireView().findViewById<ContactsList>(R.id.contacts).onClickListener { }
        requireView().findViewById<ContactsList>(R.id.contacts).hideActionBar()
        requireView().findViewById<ContactsList>(R.id.contacts).hideTopButtons()

        // Only starts the load; the list and label fill later, when operationConnections emits to
        // the observer registered in initObservers.
        viewModel.selectOrExportReady(arguments)
        requireView().findViewById<MyActionBar>(R.id.actionBar).setup(
            titleText = resources.getString(R.string.auto_exportAction),
            leftIconOption = AppBarIconOption.BACK { close() }
        )
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_export).setOnClickListenerWithLogging { exportSelected() }
    }

    override fun initObservers() {
        viewModel.operationConnections.observe(this, ::observeOnOperationConnections)
    }


    private fun observeOnOperationConnections(data: Array<API_Connection>) {
        requireView().findViewById<ContactsList>(R.id.contacts).setData(data)

        // The plural form is chosen by data.size, and "%d" is replaced by hand, so 3 contacts put
        // "3" into the matching form.
        requireView().findViewById<TextView>(R.id.label).text =
            resources.getQuantityString(R.plurals.auto_contactsWillBeExportedText, data.size)
                .replace("%d",data.size.toString())
        // Runs after every setData, so the filter stays hidden on each update.
        requireView().findViewById<ContactsList>(R.id.contacts).setFilterVisible(false)
    }

    private fun createCSVFile(): File {
        val separator = ","
        val csvBuilder = StringBuilder()

        // Null values and the literal "null" are written as empty cells; a value with a comma, a
        // quote or a line break is quoted, its quotes doubled (RFC 4180)
        val submitCSVLine: (Array<String?>) -> Unit = {
            for (index in it.indices) {
                if (index != 0)
                    csvBuilder.append(separator)
                csvBuilder.append(
                    (it[index] ?: "").let { if(it=="null") "" else it }
                        .let { if (it.any { c -> c in ",\"\r\n" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
                )
            }
            csvBuilder.appendln()
        }
        // 17 header columns; every row array below must keep the same order and count.
        submitCSVLine(arrayOf(
            "FirstName","LastName","MiddleName","Salutation","NameSuffix",
            "Email","Company","Position","Website",
            "Phone 1","Phone 2","Phone 3","Address",
            "SocialNetwork 1", "SocialNetwork 2", "SocialNetwork 3",
            "Image"
        ))
        // Reads the list current at tap time; with nothing emitted only the header is written, and
        // connections without a contact are skipped.
        viewModel.operationConnections.value?.map { it.contact }?.filterNotNull()?.forEach {
            // Phones after the third are dropped and missing ones become empty cells; a null from
            // toString() turns into the text "null", which submitCSVLine writes as an empty cell.
            submitCSVLine(arrayOf(
                it.firstName,
                it.lastName,
                it.middleName,
                it.salutation,
                it.nameSuffix,
                it.eMail,
                it.companyName,
                it.title,
                it.website,
                it.phones.getOrNull(0)?.number,it.phones.getOrNull(1)?.number,it.phones.getOrNull(2)?.number,
                it.postalAddress.toString(),
                it.socialAccounts?.getOrNull(0).toString(),
                it.socialAccounts?.getOrNull(1).toString(),
                it.socialAccounts?.getOrNull(2).toString(),
                it.image
            ))
        }

        val file = java.io.File(requireActivity().filesDir, "csv")
        file.mkdirs()
        // The name keeps only the last four digits of the clock, 0 to 9999, so 1700000012345 gives
        // contacts_2345.csv, and a repeat remainder overwrites that file.
        val fileName = "contacts_"+ (System.currentTimeMillis()%10000) +".csv"
        return java.io.File(file, fileName).also {
            FileWriter(it).apply {
                write(csvBuilder.toString())
                close()
            }
        }
    }

    private fun exportSelected() {
        Intent(Intent.ACTION_SEND).apply {
            // Builds and writes a new CSV on every tap; the content URI uses the package name as
            // authority, so other apps can read a file in private storage.
            val externalFileUri = FileProvider.getUriForFile(
                requireActivity(),
                App.context.packageName,
                createCSVFile()
            )
            putExtra(Intent.EXTRA_STREAM, externalFileUri)
            setType("text/plain")
        }.also {
            try {
                // If no app takes ACTION_SEND, this throws ActivityNotFoundException, the
                // analytics call is skipped and the toast is shown.
                startActivityForResult(it, RC_EXPORT)

                val selected = viewModel.operationConnections.value

                // The count is null when no list has been emitted.
                Analytics.logEventFirebase(
                    Analytics.FirebaseEventName.exported_contacts, bundleOf(
                        "count" to selected?.size?.toLong()
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireActivity(),
                    R.string.deprecated_toast_no_send_app,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.w("onResult: $requestCode $resultCode")
        when (requestCode) {
            // Closes on any result code for this request, including a cancelled send.
            RC_EXPORT -> {
                close()
            }
            else -> {
                // Other request codes go to the base handling.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

}
