/*
 * Shows the app's single Compose screen. onCreate opens the database, builds a navigation
 * controller and draws a NavHost with one route per ROUTES pattern, followed by whatever the menu
 * and bottom-sheet states hold. onStart and onStop tell the listen-together client when this
 * activity becomes visible and hidden.
 */
package com.ralnotra.music

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.ralnotra.music.db.MusicDatabase
import com.ralnotra.music.ui.component.BottomSheetPageState
import com.ralnotra.music.ui.component.MenuState

class MainActivity : ComponentActivity() {
    val menuState = MenuState()
    val bottomSheetPageState = BottomSheetPageState()
    lateinit var navController: NavHostController
    lateinit var database: MusicDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = MusicDatabase(this)
        // NavHost needs the compose and dialog navigators registered, and a bare NavHostController
        // lacks them, so they are added before setContent uses it.
        navController = NavHostController(this).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            navigatorProvider.addNavigator(DialogNavigator())
        }
        setContent {
            Column {
                NavHost(navController, startDestination = "home") {
                    composable("home") {}
                    // The screens belong to the larger app; each route shows its arguments
                    for (route in ROUTES) {
                        // Each placeholder becomes its argument, or empty text if the argument is
                        // absent. For example, album/{albumId} with al1 reads album/al1, and both
                        // placeholders of the browse route are filled the same way.
                        composable(route) { entry ->
                            BasicText(Regex("\\{(\\w+)\\}").replace(route) { entry.arguments?.getString(it.groupValues[1]).orEmpty() })
                        }
                    }
                }
                // These reads are snapshot state, so show and dismiss redraw the screen; null
                // content draws nothing.
                menuState.content?.let { Column(content = it) }
                bottomSheetPageState.content?.let { Column(content = it) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as App).listenTogetherClient.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        (application as App).listenTogetherClient.onAppBackground()
    }

    companion object {
        val ROUTES = listOf(
            "online_playlist/{playlistId}",
            "album/{albumId}",
            "artist/{artistId}",
            "youtube_browse/{browseId}?params={params}",
            "search/{query}",
        )
    }
}
