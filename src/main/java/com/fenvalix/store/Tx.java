/*
 * Looks up user-facing text by integer key and fills in placeholders. A key indexes a table of
 * Romanian/English pairs. Resolution in raw tries a Lang override named "t" plus the key first,
 * then the Romanian column, then a Tl.need call or the English column, depending on Lang. The t
 * and f methods are the package-level entry points, and f substitutes arguments into the resolved
 * text. There is no per-instance state: all lookups go through static data and Lang's current
 * settings, so the result for a key can change whenever Lang changes.
 */
package com.fenvalix.store;

/** Textele din Kode Store. RO dacă limba e română, EN pentru en; pentru alte limbi textul fără % trece prin Tl.need. */
final class Tx {
	/**
	 * Each row is {Romanian, English}, and a row's position is its key, so the constant declared
	 * for it below must equal that index. New rows must be appended with the next free index.
	 * Inserting or removing a row shifts every later key, which silently mismatches the constants
	 * and the "t"+k override names. A row containing %s or %1$s placeholders is meant to be passed
	 * through f rather than shown directly.
	 */
	private static final String[][] S = {
		/*  0*/ {"Toate", "All"},
		/*  1*/ {"Sistem", "System"},
		/*  2*/ {"Kode Store", "Kode Store"},
		/*  3*/ {"Booster", "Booster"},
		/*  4*/ {"Setări", "Settings"},
		/*  5*/ {"Versiune", "Version"},
		/*  6*/ {"Închide", "Close"},
		/*  7*/ {"Anulează", "Cancel"},
		/*  8*/ {"OK", "OK"},
		/*  9*/ {"Limba", "Language"},
		/* 10*/ {"Temă", "Theme"},
		/* 11*/ {"Întunecată", "Dark"},
		/* 12*/ {"AMOLED", "AMOLED"},
		/* 13*/ {"Luminoasă", "Light"},
		/* 14*/ {"Caută actualizări", "Check for updates"},
		/* 15*/ {"Despre", "About"},
		/* 16*/ {"Caută limba…", "Search language…"},
		/* 17*/ {"Niciun rezultat", "No results"},
		/* 18*/ {"Aplică", "Apply"},
		/* 19*/ {"Limba", "Language"},
		/* 20*/ {"Versiune nouă disponibilă: %s", "New version available: %s"},
		/* 21*/ {"Descarcă actualizarea", "Download update"},
		/* 22*/ {"Caută actualizări", "Check for updates"},
		/* 23*/ {"Ești la zi. Nu există o versiune mai nouă.", "You're up to date."},
		/* 24*/ {"Nu am putut verifica acum. Verifică internetul sau încearcă mai târziu.", "Couldn't check right now. Check your internet or try again later."},
		/* 25*/ {"Descarc actualizarea…", "Downloading update…"},
		/* 26*/ {"Descărcarea a eșuat", "Download failed"},
		/* 27*/ {"Nu pot porni instalatorul", "Can't open the installer"},
		/* 28*/ {"Permite instalarea pentru această aplicație, apoi apasă din nou Descarcă actualizarea", "Allow installation for this app, then tap Download update again"},
		/* 29*/ {"Activează „Instalează aplicații necunoscute” pentru această aplicație", "Enable \"Install unknown apps\" for this app"},
		/* 30*/ {"APK-ul nu este pentru această aplicație (%s)", "This APK isn't for this app (%s)"},
		/* 31*/ {"Se inițializează…", "Initializing…"},
		/* 32*/ {"Se încarcă modulele…", "Loading modules…"},
		/* 33*/ {"Se pregătește interfața…", "Preparing interface…"},
		/* 34*/ {"Gata!", "Ready!"},
		/* 35*/ {"Atinge amprenta pentru a deschide aplicația", "Touch the fingerprint to open the app"},
		/* 36*/ {"Creat, codat și scris de %s", "Created, coded and written by %s"},
		/* 37*/ {"Acasă", "Home"},
		/* 38*/ {"Actualizări", "Updates"},
		/* 39*/ {"Caută aplicații…", "Search apps…"},
		/* 40*/ {"Unelte", "Tools"},
		/* 41*/ {"Jocuri", "Games"},
		/* 42*/ {"Recomandate", "Featured"},
		/* 43*/ {"Toate aplicațiile", "All apps"},
		/* 44*/ {"Instalează", "Install"},
		/* 45*/ {"Actualizează", "Update"},
		/* 46*/ {"Deschide", "Open"},
		/* 47*/ {"Instalată", "Installed"},
		/* 48*/ {"Actualizează tot", "Update all"},
		/* 49*/ {"Totul este la zi.", "Everything is up to date."},
		/* 50*/ {"%s actualizări disponibile", "%s updates available"},
		/* 51*/ {"Noutăți", "What's new"},
		/* 52*/ {"Despre această aplicație", "About this app"},
		/* 53*/ {"Mărime", "Size"},
		/* 54*/ {"Actualizat", "Updated"},
		/* 55*/ {"Oficial", "Official"},
		/* 56*/ {"Se verifică…", "Verifying…"},
		/* 57*/ {"Fișier alterat: suma de control nu se potrivește.", "Corrupted file: checksum mismatch."},
		/* 58*/ {"Nu pot încărca lista. Verifică internetul.", "Can't load the list. Check your internet."},
		/* 59*/ {"Reîncearcă", "Try again"},
		/* 60*/ {"Permite instalarea pentru Kode Store, apoi apasă din nou", "Allow installation for Kode Store, then tap again"},
		/* 61*/ {"Se încarcă…", "Loading…"},
		/* 62*/ {"Kode Store este magazinul de aplicații NORDVALE: descarci și actualizezi aplicațiile noastre într-un singur loc.", "Kode Store is the NORDVALE app store: download and update our apps in one place."},
		/* 63*/ {"Dezinstalează", "Uninstall"},
		/* 64*/ {"Indisponibilă momentan", "Not available yet"},
		/* 65*/ {"Plugin-uri", "Plugins"},
		/* 66*/ {"Descarcă", "Download"},
		/* 67*/ {"Salvat în Descărcări", "Saved to Downloads"},
		/* 68*/ {"Culoare accent", "Accent color"},
		/* 69*/ {"Implicită", "Default"},
		/* 70*/ {"Sunet și vibrații", "Sound & vibration"},
		/* 71*/ {"Sunete la navigare", "Sounds when navigating"},
		/* 72*/ {"Vibrații la navigare", "Vibration when navigating"},
		/* 73*/ {"Volum efecte sonore", "Sound effects volume"},
		/* 74*/ {"Animație de fundal", "Background animation"},
		/* 75*/ {"Efect parallax", "Parallax effect"},
		/* 76*/ {"Fără", "None"},
		/* 77*/ {"Aleatoriu", "Random"},
		/* 78*/ {"Stil sunet", "Sound style"},
		/* 79*/ {"Stil vibrație", "Vibration style"},
		/* 80*/ {"Favorite", "Favorites"},
		/* 81*/ {"Noutăți", "What's new"},
		/* 82*/ {"Capturi de ecran", "Screenshots"},
		/* 83*/ {"Evaluări", "Ratings"},
		/* 84*/ {"Atinge o stea ca să evaluezi", "Tap a star to rate"},
		/* 85*/ {"Mulțumim pentru evaluare!", "Thanks for rating!"},
		/* 86*/ {"Cercuri", "Circles"},
		/* 87*/ {"Ringuri", "Rings"},
		/* 88*/ {"Rețea", "Network"},
		/* 89*/ {"Spațiu", "Space"},
		/* 90*/ {"Forme", "Shapes"},
		/* 91*/ {"Zăpadă", "Snow"},
		/* 92*/ {"Grilă", "Grid"},
		/* 93*/ {"Particule", "Particles"},
		/* 94*/ {"Lampă cu lavă", "Lava lamp"},
		/* 95*/ {"Aurora", "Aurora"},
		/* 96*/ {"Valuri", "Waves"},
		/* 97*/ {"Licurici", "Fireflies"},
		/* 98*/ {"Bule", "Bubbles"},
		/* 99*/ {"Ploaie", "Rain"},
		/*100*/ {"Orbită", "Orbit"},
		/*101*/ {"Cristal", "Crystal"},
		/*102*/ {"Bulă", "Bubble"},
		/*103*/ {"Sticlă", "Glass"},
		/*104*/ {"Delicat", "Soft"},
		/*105*/ {"Puls", "Pulse"},
		/*106*/ {"Minimal", "Minimal"},
		/*107*/ {"Tic", "Tick"},
		/*108*/ {"Clic", "Click"},
		/*109*/ {"Dublu", "Double"},
		/*110*/ {"Bătaie de inimă", "Heartbeat"},
		/*111*/ {"Undă", "Ripple"},
		/*112*/ {"Picătură", "Droplet"},
		/*113*/ {"Marimba", "Marimba"},
		/*114*/ {"Retro", "Retro"},
		/*115*/ {"Clopoțel", "Chime"},
		/*116*/ {"Neon", "Neon"},
		/*117*/ {"Lemn", "Wood"},
		/*118*/ {"Nou", "New"},
		/*119*/ {"Actualizat", "Updated"},
		/*120*/ {"Descărcări", "Downloads"},
		/*121*/ {"Necesită Core System", "Needs Core System"},
		/*122*/ {"Această aplicație funcționează prin Core System. Instalează-l și pornește-l o singură dată, apoi aplicația îl folosește singură.", "This app works through Core System. Install it and start it once, then the app uses it by itself."},
		/*123*/ {"Core System este instalat", "Core System is installed"},
		/*124*/ {"Instalează Core System", "Install Core System"},
		/*125*/ {"Istoric versiuni", "Version history"},
		/*126*/ {"Recenzii", "Reviews"},
		/*127*/ {"Scrie o recenzie", "Write a review"},
		/*128*/ {"Numele tău (opțional)", "Your name (optional)"},
		/*129*/ {"Părerea ta despre aplicație", "Your thoughts about the app"},
		/*130*/ {"Trimite", "Send"},
		/*131*/ {"Mulțumim! Recenzia apare după aprobare.", "Thanks! Your review appears after approval."},
		/*132*/ {"Nu s-a trimis. Verifică internetul.", "Couldn't send. Check your internet."},
		/*133*/ {"Nicio recenzie încă. Fii primul!", "No reviews yet. Be the first!"},
		/*134*/ {"Scrie cel puțin 3 caractere.", "Write at least 3 characters."},
		/*135*/ {"Distribuie", "Share"},
		/*136*/ {"%1$s — descarcă din Kode Store: %2$s", "%1$s — get it from Kode Store: %2$s"},
		/*137*/ {"Mai mult", "Show more"},
		/*138*/ {"Mai puțin", "Show less"},
		/*139*/ {"Bine ai venit în Kode Store", "Welcome to Kode Store"},
		/*140*/ {"Aplicațiile NORDVALE, într-un singur loc.", "NORDVALE apps, all in one place."},
		/*141*/ {"Instalări și actualizări dintr-o apăsare", "Install and update in one tap"},
		/*142*/ {"Recenzii și evaluări de la comunitate", "Reviews and ratings from the community"},
		/*143*/ {"Favoritele și contul tău oriunde", "Your favorites and account anywhere"},
		/*144*/ {"Continuă cu Google", "Continue with Google"},
		/*145*/ {"Continuă fără cont", "Continue without an account"},
		/*146*/ {"Cont", "Account"},
		/*147*/ {"Deconectează-te", "Sign out"},
		/*148*/ {"Conectează-te cu Google", "Sign in with Google"},
		/*149*/ {"Conectat ca %s", "Signed in as %s"},
		/*150*/ {"Conectarea nu a reușit. Încearcă din nou.", "Sign-in failed. Please try again."},
		/*151*/ {"Conectează-te cu Google ca să poți descărca aplicații.", "Sign in with Google to download apps."},
		/*152*/ {"Media", "Media"},
		/*153*/ {"Social", "Social"},
		/*154*/ {"Productivitate", "Productivity"},
		/*155*/ {"Personalizare", "Personalization"},
		/*156*/ {"Securitate", "Security"},
		/*157*/ {"Salut!", "Hello!"},
		/*158*/ {"Politica de confidențialitate", "Privacy Policy"},
		/*159*/ {"Termeni și condiții", "Terms of Service"},
		/*160*/ {"Recenzia ta apare cu numele și poza contului tău Google.", "Your review appears with your Google account name and photo."},
		/*161*/ {"Autentifică-te din nou cu Google ca să poți scrie o recenzie.", "Sign in again with Google to write a review."},
		/*162*/ {"Dezvoltator", "Developer"},
		/*163*/ {"Notificări pentru actualizări", "Update notifications"},
		/*164*/ {"Rulare în fundal fără restricții", "Run in background without limits"},
		/*165*/ {"Notificări", "Notifications"},
		/*166*/ {"Populare", "Popular"},
		/*167*/ {"Noi", "New"},
		/*168*/ {"Nume", "Name"},
		/*169*/ {"Descărcări", "Downloads"},
		/*170*/ {"Evaluare", "Rating"},
		/*171*/ {"Recente", "Newest"},
		/*172*/ {"Descarcă doar pe Wi-Fi", "Download on Wi-Fi only"},
		/*173*/ {"Conectează-te la Wi-Fi ca să descarci.", "Connect to Wi-Fi to download."},
		/*174*/ {"Pauză", "Pause"},
		/*175*/ {"Reia", "Resume"},
		/*176*/ {"Alte aplicații NORDVALE", "More from NORDVALE"},
		/*177*/ {"Permisiuni", "Permissions"},
		/*178*/ {"Nu cere permisiuni speciale.", "Requests no special permissions."},
		/*179*/ {"Cele mai noi", "Newest"},
		/*180*/ {"Cele mai utile", "Most helpful"},
		/*181*/ {"Util", "Helpful"},
		/*182*/ {"Raportează", "Report"},
		/*183*/ {"Raportat", "Reported"},
		/*184*/ {"Raportezi această recenzie ca nepotrivită?", "Report this review as inappropriate?"},
		/*185*/ {"Mulțumim, am trimis raportarea.", "Thanks, report sent."},
		/*186*/ {"%1$s recenzii noi de aprobat", "%1$s new reviews to approve"},
		/*187*/ {"%1$s mesaje noi", "%1$s new messages"},
		/*188*/ {"Sortează", "Sort"},
		/*189*/ {"Descărcări", "Downloads"},
		/*190*/ {"Wi-Fi și date mobile", "Wi-Fi and mobile data"},
		/*191*/ {"Implicit", "Default"},
		/*192*/ {"Se instalează…", "Installing…"},
		/*193*/ {"Se descarcă…", "Downloading…"},
	};
	/**
	 * Every constant's value is its row index in S, from CAT_ALL = 0 to DOWNLOADING = 193. Several
	 * keys point to rows with identical text, such as MENU_LANG and LANGUAGE, MENU_UPDATE and
	 * UPD_CHECK, or DLS, SORT_DL and DL_OPT. They stay separate keys, so an override for "t9" does
	 * not affect key 19.
	 */
	static final int CAT_ALL = 0, CAT_SYSTEM = 1, TITLE = 2, CAT_BOOSTER = 3, SETTINGS = 4, VERSION = 5, CLOSE = 6, CANCEL = 7, OK = 8, MENU_LANG = 9, MENU_THEME = 10, THEME_DARK = 11, THEME_AMOLED = 12, THEME_LIGHT = 13, MENU_UPDATE = 14, MENU_ABOUT = 15, SEARCH_LANG = 16, NO_RESULTS = 17, APPLY = 18, LANGUAGE = 19, UPD_NEW = 20, UPD_GET = 21, UPD_CHECK = 22, UPD_OK = 23, UPD_FAIL = 24, UP_DOWNLOADING = 25, UP_FAILED = 26, UP_NO_INSTALLER = 27, UP_ALLOW = 28, UP_ENABLE_UNK = 29, UP_WRONG_APK = 30, SP_L0 = 31, SP_L1 = 32, SP_L2 = 33, SP_L3 = 34, SP_TAP = 35, SP_BY = 36, TAB_HOME = 37, TAB_UPDATES = 38, SEARCH = 39, CAT_TOOLS = 40, CAT_GAMES = 41, FEATURED = 42, ALL_APPS = 43, INSTALL = 44, UPDATE = 45, OPEN = 46, INSTALLED = 47, UPDATE_ALL = 48, UP_TO_DATE = 49, UPDATES_COUNT = 50, WHATS_NEW = 51, ABOUT_APP = 52, SIZE = 53, UPDATED = 54, OFFICIAL = 55, VERIFYING = 56, HASH_BAD = 57, OFFLINE = 58, RETRY = 59, ALLOW_INSTALL = 60, LOADING = 61, ABOUT_TEXT = 62, UNINSTALL = 63, NOT_AVAILABLE = 64, CAT_PLUGINS = 65, DOWNLOAD = 66, SAVED_DL = 67, ACCENT_COLOR = 68, DEFAULT = 69, SOUND_VIB = 70, SOUND_ON = 71, HAPTIC_ON = 72, SOUND_VOL = 73, BG_ANIM = 74, BG_PAR = 75, BG_NONE = 76, BG_RAND = 77, SND_STYLE = 78, HAP_STYLE = 79, FAVORITES = 80, NEWS = 81, SHOTS = 82, RATING = 83, RATE_TAP = 84, RATE_THX = 85, STY0 = 86, STY1 = 87, STY2 = 88, STY3 = 89, STY4 = 90, STY5 = 91, STY6 = 92, STY7 = 93, STY8 = 94, STY9 = 95, STY10 = 96, STY11 = 97, STY12 = 98, STY13 = 99, STY14 = 100, STY15 = 101, STY16 = 102, STY17 = 103, STY18 = 104, STY19 = 105, STY20 = 106, STY21 = 107, STY22 = 108, STY23 = 109, STY24 = 110, STY25 = 111, STY26 = 112, STY27 = 113, STY28 = 114, STY29 = 115, STY30 = 116, STY31 = 117, NEW_L = 118, UPD_L = 119, DLS = 120, NEEDS_T = 121, NEEDS_D = 122, NEEDS_OK = 123, NEEDS_GET = 124,
			HIST_T = 125, REV_T = 126, REV_WRITE = 127, REV_NAME = 128, REV_TEXT = 129, REV_SEND = 130, REV_THX = 131, REV_FAIL = 132, REV_EMPTY = 133, REV_SHORT = 134, SHARE = 135, SHARE_TXT = 136, MORE = 137, LESS = 138,
			WEL_T = 139, WEL_S = 140, WEL_F1 = 141, WEL_F2 = 142, WEL_F3 = 143, G_BTN = 144, G_SKIP = 145, ACC_T = 146, ACC_OUT = 147, ACC_IN = 148, ACC_OK = 149, ACC_FAIL = 150, DL_LOCK = 151, CAT_MEDIA = 152, CAT_SOCIAL = 153, CAT_PROD = 154, CAT_PERS = 155, CAT_SEC = 156, HELLO = 157, PRIVACY = 158, TERMS = 159, REV_PUB = 160, REV_RELOGIN = 161, DEV_L = 162, UPD_NOTIF = 163, BAT_T = 164, NOTIF_T = 165, POPULAR = 166, NEW_APPS = 167, SORT_NAME = 168, SORT_DL = 169, SORT_RATE = 170, SORT_DATE = 171, WIFI_ONLY = 172, WIFI_NEED = 173, PAUSE = 174, RESUME = 175, MORE_APPS = 176, PERMS_T = 177, PERMS_NONE = 178, REV_NEWEST = 179, REV_USEFUL = 180, REV_HELPFUL = 181, REV_REPORT = 182, REV_REPORTED = 183, REV_REPORT_Q = 184, REV_REPORT_OK = 185, OWN_REV = 186, OWN_MSG = 187, SORT_L = 188, DL_OPT = 189, DL_ANY = 190, SORT_DEF = 191, INSTALLING = 192, DOWNLOADING = 193;

	/** Textul pentru cheia "t" + k din Lang are prioritate; altfel RO, EN sau traducerea prin Tl. */
	private static String raw(int k) {
		// The override lookup comes before any array access. A key outside 0..193 therefore
		// returns its override if one exists, and only throws ArrayIndexOutOfBoundsException when
		// Lang.x returns null and S[k] is reached.
		String r = Lang.x("t" + k);
		// A non-null override wins outright, even over the Romanian column. An empty override
		// string is returned as is.
		if (r != null)
			return r;
		// Romanian is checked before the language code, so the "en" test and Tl.need are only
		// reached for non-Romanian settings.
		if (Lang.ro()) return S[k][0];
		// Applies to languages other than Romanian and "en", and only to rows with no '%'. Both
		// columns go to Tl.need and its result is returned. Rows with placeholders, such as
		// UPD_NEW ("New version available: %s") or SHARE_TXT, skip Tl.need and fall through to
		// English, which keeps their placeholders for f. This line assumes Lang.code is non-null;
		// a null would throw NullPointerException here.
		if (!Lang.code.equals("en") && S[k][0].indexOf('%') < 0) return Tl.need(S[k][0], S[k][1]);
		// Reached for "en", and for any other non-Romanian language when the Romanian text
		// contains '%'.
		return S[k][1];
	}

	/**
	 * Resolves key k through raw with no placeholder handling. Text returned from a row like
	 * UPDATES_COUNT still contains its literal %s.
	 */
	static String t(int k) {
		return raw(k);
	}

	/** Înlocuiește %1$s, %2$s… cu argumentele, apoi %s cu primul argument. */
	static String f(int k, Object... a) {
		// Resolution happens first, through the same override, Romanian, Tl.need or English order.
		// The placeholders substituted below must therefore survive in whichever text is chosen.
		String t = t(k);
		// Indici expliciți: %1$s, %2$s…
		for (int i = 0; i < a.length; i++) t = t.replace("%" + (i + 1) + "$s", String.valueOf(a[i]));
		// After the numbered pass, every remaining %s becomes the first argument. For example,
		// f(UPDATES_COUNT, 3) in English gives "%s updates available" → "3 updates available". For
		// f(SHARE_TXT, "Notes", "x") the loop yields "Notes — get it from Kode Store: x", and this
		// step finds no %s. With no arguments the text is returned with its placeholders
		// untouched. With too few, unmatched ones stay literal: f(SHARE_TXT, "Notes") leaves
		// "%2$s" in the result. Extra arguments are ignored. A null argument is inserted as "null"
		// through String.valueOf. Inserted text is scanned by later passes, so a first argument
		// containing "%2$s" has that part replaced by the second argument.
		return a.length > 0 ? t.replace("%s", String.valueOf(a[0])) : t;
	}

	/**
	 * The private constructor blocks instantiation, since all data and methods are static.
	 */
	private Tx() {}
}
