package com.obmerix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Profile screen: account card with logout, server address card and about card.
@Composable
fun ProfileScreen(
    server: String, userName: String, userEmail: String,
    onServer: (String) -> Unit, onLogout: () -> Unit,
) {
    // Seeded from server only on first composition. remember has no key, so a later change to
    // server does not overwrite what the user has typed.
    var text by remember { mutableStateOf(server) }
    // Drives the button label. Any edit in the field clears it, so the label reads "Save address"
    // again until the next save.
    val savedState = remember { mutableStateOf(false) }

    ScreenTitle("Profile", "Account, server and about")

    // Account card
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(CS.hero),
                contentAlignment = Alignment.Center) {
                // First letter of the user name, or "?" when it is blank
                Text(userName.trim().take(1).uppercase().ifEmpty { "?" },
                     color = CS.lime, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(userName, color = CS.ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(userEmail, color = CS.muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        GhostButton("Log out", onLogout, Modifier.fillMaxWidth(), accent = CS.rose)
    }

    // Server address card
    AppCard {
        SectionLabel("Server")
        Text("The Laravel server this app talks to.",
            color = CS.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = text, onValueChange = { text = it; savedState.value = false },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            shape = RoundedCornerShape(14.dp), colors = fieldColors())
        Spacer(Modifier.height(10.dp))
        // Only the trimmed text reaches onServer, while the field keeps what was typed; for
        // example " host " is passed as "host". A repeated save with no edit calls onServer again.
        PrimaryButton(if (savedState.value) "Saved" else "Save address",
            { onServer(text.trim()); savedState.value = true })
    }

    // About
    AppCard {
        Text("About", color = CS.ink, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text("ObmeRix — Android client for the ObmeRix Laravel service. Log shots, sync to the backend, and track protection.",
            color = CS.muted, fontSize = 13.sp)
    }
    Spacer(Modifier.height(12.dp))
}
