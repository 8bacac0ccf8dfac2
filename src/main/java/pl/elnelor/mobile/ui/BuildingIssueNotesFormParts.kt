package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BuildingIssueTypeChipLabel(type: BuildingIssueType) {
    Text(type.label)
}

@Composable
internal fun BuildingCoSeasonStatusChipLabel(status: BuildingCoSeasonStatus) {
    Text(status.label)
}

/** A spinner while the note is being saved, the button text otherwise. */
@Composable
internal fun SaveButtonContent(state: BuildingIssueNotesState) {
    if (state.isSaving) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Zapisz uwagę")
    }
}

/**
 * The unit phones saved for the building and the form that adds numbers for one unit. Every edit
 * goes out through onContactsStateChange; the card keeps no state of its own.
 */
@Composable
internal fun BuildingContactsEditorCard(
    contactsState: BuildingContactsState,
    onContactsStateChange: (BuildingContactsState) -> Unit,
    onSaveContact: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Telefony do lokali", fontWeight = FontWeight.Bold)
            when {
                contactsState.isLoading -> CircularProgressIndicator()
                contactsState.contacts.isEmpty() -> Text("Brak zapisanych telefonów do lokali.")
                else -> contactsState.contacts.forEach { contact ->
                    Text("Lokal ${contact.localNumber}: ${contact.phoneNumber}")
                }
            }
            OutlinedTextField(
                value = contactsState.localNumber,
                onValueChange = { onContactsStateChange(contactsState.copy(localNumber = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Numer lokalu") }
            )
            OutlinedTextField(
                value = contactsState.phoneNumber,
                onValueChange = { onContactsStateChange(contactsState.copy(phoneNumber = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Telefon (kilka numerów w osobnych liniach)") }
            )
            Button(onClick = onSaveContact, enabled = !contactsState.isSaving) {
                Text(if (contactsState.isSaving) "Zapisywanie..." else "Zapisz telefon")
            }
            contactsState.statusMessage?.let { Text(it) }
            contactsState.errorMessage?.let { Text(it) }
        }
    }
}
