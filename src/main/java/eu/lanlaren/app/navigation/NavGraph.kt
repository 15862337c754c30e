/*
 * Builds the app's single navigation graph in Compose. It picks a start screen from the stored
 * login, email-verification, activation and AI-disclosure state, then registers one composable per
 * route and wires each screen's callbacks to navigation calls. The application object supplies the
 * shared repositories and the network monitor, which are handed to each screen's ViewModel
 * factory. The disclosure flag is read at each decision point, so accepting it changes where later
 * auth flows land. A collector on the API client's logout events sends the user back to login.
 */
package eu.lanlaren.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import eu.lanlaren.app.MarinaApp
import eu.lanlaren.app.data.local.DisclosureStore
import eu.lanlaren.app.ui.auth.AiDisclosureScreen
import eu.lanlaren.app.ui.auth.EmailVerificationScreen
import eu.lanlaren.app.ui.auth.EmailVerificationViewModel
import eu.lanlaren.app.ui.auth.LoginScreen
import eu.lanlaren.app.ui.auth.LoginViewModel
import eu.lanlaren.app.ui.auth.PendingActivationScreen
import eu.lanlaren.app.ui.auth.PendingActivationViewModel
import eu.lanlaren.app.ui.auth.ProfileViewModel
import eu.lanlaren.app.ui.auth.RegisterScreen
import eu.lanlaren.app.ui.auth.RegisterViewModel
import eu.lanlaren.app.ui.dashboard.DashboardScreen
import eu.lanlaren.app.ui.dashboard.marina.MarinaModeViewModel
import eu.lanlaren.app.ui.dashboard.notetaker.NoteTakerViewModel
import eu.lanlaren.app.ui.dashboard.translator.TranslatorViewModel
import eu.lanlaren.app.ui.report.ReportScreen
import eu.lanlaren.app.ui.report.ReportViewModel
import eu.lanlaren.app.util.AudioPlayer
import eu.lanlaren.app.util.AudioRecorder
import eu.lanlaren.app.util.SegmentedAudioRecorder

import kotlinx.coroutines.launch

@Composable
fun NavGraph() {
    // The controller is remembered across recompositions, so the back stack lasts as long as this
    // composable stays in composition.
    val navController = rememberNavController()
    val context = LocalContext.current
    // The cast expects the application object to be a MarinaApp; any other Application type makes
    // it throw ClassCastException.
    val app = context.applicationContext as MarinaApp
    // This scope is tied to NavGraph rather than to any single route, so coroutines launched from
    // a screen callback keep running after that screen leaves the stack.
    val scope = rememberCoroutineScope()

    // When the API client signals a logout, redirect back to login
    // so the user isn't left on a broken screen.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the flow stays open, so this effect, keyed on Unit and
        // started once, navigates on every logout event until the graph leaves composition.
        app.apiClient.logoutEvent.collect {
            navController.navigate(Screen.Login.route) {
                // Popping inclusively from the root empties the back stack, so Back after a forced
                // logout cannot return to an authenticated screen.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Disclosure gate state
    val disclosureStore = remember { DisclosureStore(context) }

    // Resolve start destination
    val startDestination = when {
        // Branches are tested top to bottom. A logged-in user who is both unverified and inactive
        // matches this first branch and goes to Login, not to the waiting room.
        app.authRepository.isLoggedIn() && !app.authRepository.isEmailVerified() ->
            // Logged in but hasn't confirmed email — back to login
            Screen.Login.route
        // This branch is reached only when the email is verified, because unverified users are
        // caught by the branch above.
        app.authRepository.isLoggedIn() && !app.authRepository.isActive() ->
            // Verified, but account not active — waiting room
            Screen.PendingActivation.route
        // For a verified and active user, the disclosure flag alone decides between Dashboard and
        // the disclosure screen.
        app.authRepository.isLoggedIn() ->
            if (disclosureStore.isAiDisclosureAccepted()) Screen.Dashboard.route
            else Screen.AiDisclosure.route
        else ->
            Screen.Login.route
    }

    /** Navigate to disclosure if not yet accepted, dashboard otherwise. */
    fun NavHostController.navigatePostAuth() {
        // The flag is read when the function is called, not when the graph is composed, so an
        // acceptance stored later is honoured.
        val dest = if (disclosureStore.isAiDisclosureAccepted()) Screen.Dashboard.route
                   else Screen.AiDisclosure.route
        // This removes Login and everything above it, so Back from the destination does not show
        // the login form again.
        navigate(dest) { popUpTo(Screen.Login.route) { inclusive = true } }
    }

    NavHost(
        navController    = navController,
        startDestination = startDestination,
    ) {
        composable(Screen.Login.route) {
            // The factory runs only when no LoginViewModel exists yet for this back stack entry;
            // later recompositions reuse the same instance.
            val vm: LoginViewModel = viewModel(
                factory = LoginViewModel.factory(app.authRepository)
            )
            LoginScreen(
                viewModel          = vm,
                onLoginSuccess     = { navController.navigatePostAuth() },
                onNeedsVerification = { email ->
                    navController.navigate(Screen.EmailVerification.createRoute(email))
                },
                onInactiveAccount  = {
                    // Logged in but account is inactive — send to waiting room,
                    // not email verification.
                    navController.navigate(Screen.PendingActivation.route) {
                        // Login is dropped so Back from the waiting room does not reopen the login
                        // form.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onNavigateToRegister = { navController.navigate(Screen.Register.route) },
            )
        }

        composable(Screen.Register.route) {
            val vm: RegisterViewModel = viewModel(
                factory = RegisterViewModel.factory(app.authRepository)
            )
            RegisterScreen(
                viewModel        = vm,
                onRegisterSuccess = { email ->
                    navController.navigate(Screen.EmailVerification.createRoute(email)) {
                        // Register is popped, so Back from verification lands on Login, which
                        // stays below it on the stack.
                        popUpTo(Screen.Register.route) { inclusive = true }
                    }
                },
                onNavigateBack = { navController.popBackStack() },
            )
        }

        // The email travels as a route argument built by createRoute. If it is missing, the screen
        // receives an empty string.
        composable(
            route     = Screen.EmailVerification.route,
            arguments = listOf(navArgument("email") { type = NavType.StringType }),
        ) { backStack ->
            val email = backStack.arguments?.getString("email") ?: ""
            val vm: EmailVerificationViewModel = viewModel(
                factory = EmailVerificationViewModel.factory(app.authRepository)
            )
            // On success this repeats navigatePostAuth's disclosure choice but clears the whole
            // stack instead of popping to Login. Login is not on the stack when this route was the
            // start destination or was reached from the waiting room.
            EmailVerificationScreen(
                email            = email,
                viewModel        = vm,
                onVerifySuccess  = {
                    navController.navigate(
                        if (disclosureStore.isAiDisclosureAccepted()) Screen.Dashboard.route
                        else Screen.AiDisclosure.route
                    ) { popUpTo(0) { inclusive = true } }
                },
                onNeedsActivation = {
                    // User verified email but the account isn't active —
                    // send them to the waiting room instead of a dead-end.
                    navController.navigate(Screen.PendingActivation.route) {
                        // The whole stack is cleared, so Back from the waiting room exits instead
                        // of returning to verification or login.
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }

        // Waiting room for users whose account is not yet active.
        // Reached from login or email verification.
        composable(Screen.PendingActivation.route) {
            // Each of the three callbacks below clears the stack, so whichever way the user leaves
            // the waiting room, no earlier screen stays behind.
            val vm: PendingActivationViewModel = viewModel(
                factory = PendingActivationViewModel.factory(app.authRepository)
            )
            PendingActivationScreen(
                viewModel        = vm,
                onActivated      = {
                    navController.navigate(
                        if (disclosureStore.isAiDisclosureAccepted()) Screen.Dashboard.route
                        else Screen.AiDisclosure.route
                    ) { popUpTo(0) { inclusive = true } }
                },
                onEmailNotVerified = { email ->
                    navController.navigate(Screen.EmailVerification.createRoute(email)) {
                        // The waiting room sends the user back to verification when it finds the
                        // email unverified. Clearing the stack keeps Back from reopening the
                        // waiting room.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onLogout = {
                    navController.navigate(Screen.Login.route) {
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }

        // This screen has no ViewModel. Acceptance is written to the store before navigating, so
        // any later disclosure check already sees the flag set.
        composable(Screen.AiDisclosure.route) {
            AiDisclosureScreen(
                onAccept = {
                    disclosureStore.setAiDisclosureAccepted()
                    navController.navigate(Screen.Dashboard.route) {
                        // The stack is cleared so Back from Dashboard cannot return to the
                        // disclosure prompt.
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }

        composable(Screen.Dashboard.route) {
            // A new recorder is built on each composition of this entry, and the same instance
            // goes to both the marina and translator factories. Because a factory runs only when
            // its ViewModel is first created, those two ViewModels keep the recorder from that
            // first composition.
            val recorder   = AudioRecorder(context)
            // This is remembered, so the cached profile is read once per entry. It falls back to
            // "en" when there is no cached profile or its language is null.
            val userLang   = remember { app.authRepository.cachedProfile()?.language ?: "en" }

            // `isOnline` is the monitor's StateFlow, so the ViewModels follow later network changes.
            val marinaVm: MarinaModeViewModel = viewModel(
                factory = MarinaModeViewModel.factory(
                    aiRepository  = app.aiRepository,
                    audioRecorder = recorder,
                    audioPlayer   = AudioPlayer(context),
                    isOnline      = app.networkMonitor.isOnline,
                    officerLanguageCode = userLang,
                )
            )

            // The note taker gets its own segmented recorder and the context rather than the
            // shared recorder.
            val noteTakerVm: NoteTakerViewModel = viewModel(
                factory = NoteTakerViewModel.factory(
                    aiRepository   = app.aiRepository,
                    authRepository = app.authRepository,
                    recorder       = SegmentedAudioRecorder(context),
                    context        = context,
                    isOnline       = app.networkMonitor.isOnline,
                )
            )

            // The translator gets an AudioPlayer separate from marina mode's, but shares the
            // recorder and officer language with it.
            val translatorVm: TranslatorViewModel = viewModel(
                factory = TranslatorViewModel.factory(
                    aiRepository     = app.aiRepository,
                    audioRecorder    = recorder,
                    audioPlayer      = AudioPlayer(context),
                    isOnline         = app.networkMonitor.isOnline,
                    officerLanguageCode = userLang,
                )
            )

            val profileVm: ProfileViewModel = viewModel(
                factory = ProfileViewModel.factory(app.authRepository)
            )

            // All four ViewModels are scoped to the Dashboard back stack entry. They survive while
            // Report sits on top and are cleared once this entry is popped.
            DashboardScreen(
                marinaModeViewModel = marinaVm,
                noteTakerViewModel  = noteTakerVm,
                translatorViewModel = translatorVm,
                profileViewModel    = profileVm,
                onNavigateToReport  = { navController.navigate(Screen.Report.route) },
                onLogout            = {
                    scope.launch { app.authRepository.logout() }
                    navController.navigate(Screen.Login.route) {
                        // The logout coroutine is launched and navigation proceeds at once without
                        // waiting for it. Because the scope belongs to NavGraph, the call keeps
                        // running after Dashboard leaves the stack.
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }

        composable(Screen.Report.route) {
            // Report gets its own ViewModel scoped to this entry, so a fresh one is built each
            // time Report is opened from Dashboard.
            val vm: ReportViewModel = viewModel(
                factory = ReportViewModel.factory(
                    aiRepository   = app.aiRepository,
                    authRepository = app.authRepository,
                    context    = context,
                    isOnline       = app.networkMonitor.isOnline,
                )
            )
            // Back pops to Dashboard, whose ViewModels survive the round trip.
            ReportScreen(
                viewModel   = vm,
                onNavigateBack = { navController.popBackStack() },
            )
        }
    }
}
