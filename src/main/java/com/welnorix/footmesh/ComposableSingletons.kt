/*
 * Holds the content lambdas that Root's navigation graph passes to each destination, created once
 * as fields of one object instead of as new lambdas at each call. Routes without arguments ignore
 * both parameters and only show their screen. The pro, match and review-detail lambdas read string
 * arguments from the back stack entry's arguments Bundle. If an id or key is missing, or the
 * Bundle is null, it becomes an empty string. A missing page falls back to the same default that
 * the route declares.
 */
package com.welnorix.footmesh

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.welnorix.footmesh.ui.LanguageScreen
import com.welnorix.footmesh.ui.HomeScreen
import com.welnorix.footmesh.ui.MatchScreen
import com.welnorix.footmesh.ui.MatchesScreen
import com.welnorix.footmesh.ui.MeScreen
import com.welnorix.footmesh.ui.NewsScreen
import com.welnorix.footmesh.ui.ProBenefitsScreen
import com.welnorix.footmesh.ui.ProWebScreen
import com.welnorix.footmesh.ui.ReviewDetailScreen
import com.welnorix.footmesh.ui.ReviewsScreen
import com.welnorix.footmesh.ui.SignInScreen

object ComposableSingletons {
    internal val homeScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        HomeScreen()
    }
    internal val matchesScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        MatchesScreen()
    }
    internal val newsScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        NewsScreen()
    }
    internal val reviewsScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ReviewsScreen()
    }
    internal val meScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        MeScreen()
    }
    internal val languageScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        LanguageScreen()
    }
    internal val signInScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        SignInScreen()
    }
    internal val proBenefitsScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ProBenefitsScreen()
    }
    /**
     * For example, "pro/42" with no page query gives id "42" and page "pro-chief". This fallback
     * matches the navArgument default in Root, so both paths give the same page.
     */
    internal val proWebScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backEntry ->
        val id = backEntry.arguments?.getString("id") ?: ""
        val page = backEntry.arguments?.getString("page") ?: "pro-chief"
        ProWebScreen(id = id, page = page)
    }
    /**
     * The "analysis" fallback matches both the route default and the default of openMatch, so a
     * bare "match/5" opens the same page either way.
     */
    internal val matchScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backEntry
        ->
        val id = backEntry.arguments?.getString("id") ?: ""
        val page = backEntry.arguments?.getString("page") ?: "analysis"
        MatchScreen(id = id, page = page)
    }
    /**
     * The review route declares no default for key, so an absent argument reaches
     * ReviewDetailScreen as an empty string.
     */
    internal val reviewDetailScreenLambda: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backEntry
        ->
        val key = backEntry.arguments?.getString("key") ?: ""
        ReviewDetailScreen(key = key)
    }
}
