package io.github.solvolor.glucose

// Sections of the privacy policy, in order, as header to text.
private val PRIVACY_POLICY: List<Pair<String, String>> = listOf(
    "ClearBG Watch Privacy Policy" to """
Harbor Tone Studio

Last updated: November 25, 2026

This Privacy Policy explains how the ClearBG Watch app for Wear OS and the ClearBG Watch Face (together, "the app") handle your information. The app is made by Jordan Sample, Harbor Tone Studio ("we", "us").
""",
    "The short version" to """
• Harbor Tone Studio has no servers and never receives your glucose readings or your login. We have no user accounts, no ads, no analytics and no tracking. The app does send your login and requests to the glucose service you choose, so it can read your readings.

• Your login and your glucose readings are stored only on your watch.

• Your password or access token is encrypted on the watch.

• The app connects only to the glucose service you choose (Dexcom Share, LibreLinkUp or your Nightscout site), over secure HTTPS, to read your own glucose numbers.

• ClearBG Watch is free. If you choose to make an optional donation, it is handled by Stripe. We receive your email address and donation details, but never your card number. Donations are never linked to your glucose readings.

• The ClearBG Installer on your phone keeps a few setup details only on your phone and sends nothing to us.
""",
    "What information the app handles" to """
To show your glucose, the app needs to sign in to the service you choose and keep a few recent readings. Everything below is stored in the app's private storage on your watch, which other apps cannot read.

Dexcom username
Why: To sign in to Dexcom Share
Stored: Private app storage on the watch
Sent: Only to Dexcom, to sign in

Dexcom password
Why: To sign in to Dexcom Share
Stored: Encrypted on the watch
Sent: Only to Dexcom, to sign in

Dexcom session ID (a temporary sign-in code Dexcom gives the app)
Why: So the app does not have to sign in for every reading
Stored: Private app storage on the watch
Sent: Only to Dexcom, to read your readings

Dexcom region (United States, outside the United States, or Japan)
Why: To use the right Dexcom server
Stored: Private app storage on the watch
Sent: Not sent

LibreLinkUp email
Why: To sign in to LibreLinkUp
Stored: Private app storage on the watch
Sent: Only to Abbott's LibreView service, to sign in

LibreLinkUp password
Why: To sign in to LibreLinkUp
Stored: Encrypted on the watch
Sent: Only to Abbott's LibreView service, to sign in

LibreLinkUp sign-in details (a temporary sign-in token and when it expires, the server region, a scrambled account ID and the ID of the person sharing with you)
Why: So the app does not have to sign in for every reading
Stored: Private app storage on the watch
Sent: Only to Abbott's LibreView service, to read your readings

Nightscout site address
Why: To know which Nightscout site to read
Stored: Private app storage on the watch
Sent: The app connects to this address

Nightscout access token or API secret (if your site needs one)
Why: To be allowed to read your Nightscout site
Stored: Encrypted on the watch
Sent: Only to your Nightscout site

Glucose readings: the number, the time and the trend arrow, for about the last 3 hours
Why: To show your glucose, the change and the 3-hour chart
Stored: Private app storage on the watch. Older readings are replaced as new ones arrive.
Sent: Never sent to Harbor Tone Studio. Shared only on your watch with watch faces where you add the ClearBG Watch complication.

Settings: which service you use, mg/dL or mmol/L, your low and high limits, that you accepted the health notice, and whether Demo mode is on, and whether to read the glucose aloud when the app is opened from the watch face
Why: To remember your choices
Stored: Private app storage on the watch
Sent: Not sent

The app does not ask for or use your location, contacts, camera, microphone, photos, files, the watch's health sensors, or any advertising ID. It uses internet access to reach your glucose service, plus standard Android background permissions so it can refresh your glucose about every 5 minutes, including after the watch restarts.
""",
    "Dexcom Share" to """
If you choose Dexcom, the app reads your glucose from Dexcom Share, the same service Dexcom's own "Follow" feature uses. Share must be turned on in your Dexcom app.

• The app sends your Dexcom username and password to Dexcom's Share server to sign in. Dexcom returns a session ID.

• The app then uses the session ID to ask Dexcom for your readings from the last 3 hours, about every 5 minutes.

• Depending on the region you pick, the app connects to share2.dexcom.com (United States), shareous1.dexcom.com (outside the United States) or share.dexcom.jp (Japan).

• Your glucose data is held by Dexcom under Dexcom's privacy policy. We do not receive it.

ClearBG Watch is not made by, affiliated with or endorsed by Dexcom, Inc.
""",
    "FreeStyle Libre (LibreLinkUp), beta" to """
If you choose FreeStyle Libre, the app reads your glucose through LibreLinkUp, Abbott's app for sharing Libre readings with followers. You sign in with a LibreLinkUp (follower) account that your Libre app shares with, not with your Libre app login.

• The app sends your LibreLinkUp email and password to Abbott's LibreView server (api.libreview.io, or the regional server it directs the app to, such as api-us.libreview.io) to sign in. The server returns a temporary sign-in token.

• The app then uses the token to ask for the readings shared with that account, about every 5 minutes, and keeps the ones from the last 3 hours.

• As LibreLinkUp requires, the app also sends a scrambled (SHA-256) form of your LibreLinkUp account ID with its requests.

• If more than one person shares with the same LibreLinkUp account, the app shows the first one.

• Your glucose data is held by Abbott under Abbott's privacy policy. We do not receive it.

• Libre support is in beta and may not work in every country.

ClearBG Watch is not made by, affiliated with or endorsed by Abbott. FreeStyle Libre and LibreLinkUp are trademarks of Abbott.
""",
    "Nightscout" to """
If you choose Nightscout, the app reads your glucose from the Nightscout site whose address you enter. Nightscout is open-source software that you, or someone you trust, runs.

• The app asks your site for its most recent readings (up to 48) and keeps the ones from the last 3 hours.

• If you enter an access token, the app includes it in its request so your site lets it read your readings. If your site rejects it, the app tries it as your site's API secret, which it sends as a hash (SHA-1), the way Nightscout expects.

• Because the access token is part of the web address the app requests, it may appear in your Nightscout server's logs, which whoever runs your site can see.

• Whoever runs your Nightscout site controls that data and its privacy. We have no access to your site.

ClearBG Watch is not made by, affiliated with or endorsed by the Nightscout project.
""",
    "Demo mode" to """
Demo mode shows simulated glucose readings created on your watch. They are SIMULATED — NOT REAL health data and must not be used for treatment.

• Demo mode does not use any account or internet connection, and nothing is sent.

• Simulated readings are not stored, and they are kept separate from your real readings.

• Turning Demo mode off returns to your saved glucose service.
""",
    "Encryption and security" to """
• On your watch: your Dexcom password, your LibreLinkUp password and your Nightscout access token or API secret are encrypted with AES-256 (GCM), using a key kept in your watch's secure Android Keystore. They are never stored as plain text.

• Other saved information (your Dexcom username, LibreLinkUp email or Nightscout site address, the temporary Dexcom session ID and LibreLinkUp sign-in details, your recent readings and your settings) is kept in the app's private storage. Android keeps this storage separate from other apps.

• Over the internet: the app connects only over encrypted HTTPS. Android blocks this app from using unencrypted connections.

• Backups: the app turns off Android's cloud backup, so its data is not copied to Google Drive by the app.
""",
    "Third parties and other connections" to """
We never receive your glucose readings or your glucose service login, and we do not sell or rent any of your information. The app sends information only in the ways listed below, each because you chose to use that feature. The app contains no advertising, analytics or crash-reporting software. These are the only outside parties involved:

• The glucose service you choose: Dexcom (Dexcom Share), Abbott (LibreLinkUp) or your own Nightscout site, as described above.

• Watch faces you choose: ClearBG Watch can show your glucose on a watch face as a "complication". When you add it to a watch face, including faces made by other developers, that watch face receives your current glucose number, trend and the 3-hour chart so it can display them. Only add it to watch faces you trust.

• Read aloud: when you tap the number to hear it, the app uses your watch's text-to-speech service to speak your glucose. That service is part of your watch's software, and its own privacy terms apply.

• GitHub: our website, including the installer download, is hosted by GitHub Pages (GitHub, Inc.). Like any website host, GitHub handles basic connection details, such as your IP address, to deliver pages and files, under the GitHub Privacy Statement.

• Stripe: if you choose to make an optional donation, Stripe processes it, as described in "Donations" below.
""",
    "Donations" to """
ClearBG Watch is free. You can download and use it without paying anything. If you choose to make an optional donation on our website, it is processed by Stripe, Inc.

• What you give Stripe: on Stripe's secure checkout page, you choose an amount and enter your email address and your payment details, such as your card number, expiry date and security code. Depending on your payment method, Stripe may also ask for your name, country or postal code.

• What we receive from Stripe: your email address, the name and billing details you entered, the amount, the date, and limited card details such as the card type and the last four digits. We never see or store your full card number.

• Why we use it: to give you a receipt, to help you if you contact us (for example, about a refund), and to keep the business and tax records the law requires.

• What we do not do: we do not sell or rent your donation information, we do not send you marketing emails unless you ask, and we never connect your donation to your glucose readings or login. Donating does not change how the app works, and the app on your watch does not send anything to us.

• Email: we write to you from contact@harbortone.example, which uses Google's Gmail service.

• Stripe's own policy: Stripe handles your payment details under the Stripe Privacy Policy, and also uses them to prevent fraud.

• Donations are not tax-deductible.
""",
    "The ClearBG Installer (on your phone)" to """
ClearBG Watch is not in the Play Store, so you install it with our ClearBG Installer app on your Android phone. The installer keeps only these things, and only on your phone:

• A pairing key it creates for itself, so your watch can recognize your phone when you install or update.

• Your watch's model and serial number, so it can label the right watch as "Your watch".

• Optional backup copies of the ClearBG Watch files in your phone's Downloads folder, only if you choose to save them.

The installer does not send any of this to Harbor Tone Studio or anyone else. It has no internet connection, analytics or ads. To find your watch, it listens for the announcements that devices on your own Wi-Fi network make, and it connects only to your watch.

On your watch, the installer only installs or updates ClearBG Watch and its watch face, after you confirm. It never removes apps or deletes data. After pairing, your watch keeps the installer in its list of paired devices, named "ClearBG Installer" (or "Glucose Glance Installer" if you paired with an earlier version).

To remove what the installer stored:

• On your phone: uninstall the installer app, and delete any backup copies from your Downloads folder.

• On your watch: go to Developer options → Wireless debugging → Paired devices → ClearBG Installer (or Glucose Glance Installer) → Forget. When setup is done, you can also turn off Wireless debugging.
""",
    "Keeping and deleting your information" to """
• Readings are kept for about 3 hours and replaced as new ones arrive.

• Changing your login in the app replaces your old login and clears the saved readings and session ID.

• To delete everything the app stored, uninstall the app, or clear its storage in your watch's settings (Settings → Apps → ClearBG → Storage → Clear data; the exact menu names can vary by watch).

• We never receive your glucose readings or login, so there is nothing of that kind for us to delete. To delete data held by Dexcom, Abbott or your Nightscout site, contact Dexcom, Abbott or whoever runs your site.

• If you donate, we keep your donation information for as long as we need it to help you and to keep the records the law requires (for tax records, this is usually several years). To ask what we hold about you, or to ask us to delete anything we are not required to keep, email us.
""",
    "Children" to """
The app is intended for adults and is not directed at children under 13. We do not knowingly collect information from children.
""",
    "Health notice" to """
ClearBG Watch is not a medical device. It shows a copy of readings from your glucose service, and those readings can be late, missing or wrong. Always keep your CGM's own app turned on for alarms, and do not make treatment decisions based on this app alone.
""",
    "Changes to this policy" to """
If we change this policy, we will update this page and the "Last updated" date. If a change affects how your information is handled, we will update the policy before the app changes.
""",
    "Contact" to """
Questions about privacy or about the app? Email us:

contact@harbortone.example

ClearBG Watch · Harbor Tone Studio

Copyright © 2026 Jordan Sample. All rights reserved.
"""
)
