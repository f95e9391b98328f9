/*
 * Draws the brand block as a centered column: logo image, letter-spaced wordmark and, at full
 * size, a tagline. The compact flag shrinks the mark, gap and wordmark and drops the tagline, so
 * one composable serves roomy and tight layouts. The logo is a drawable resource fitted to
 * whatever size its modifier gives.
 */
package tech.zaltetix.communications.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.zaltetix.communications.R

@Composable
fun JointtechsBrand(modifier: Modifier = Modifier, compact: Boolean = false) {
    Column(modifier, Arrangement.Top, Alignment.CenterHorizontally) {
        // A fresh Modifier is used here, so the caller's modifier sizes the column rather than the
        // mark. The mark is 44dp when compact and 72dp at full size.
        JointtechsMark(modifier = Modifier.size(if (compact) 44.dp else 72.dp))
        Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
        Text(
            "EXAMPLECO",
            fontSize = if (compact) 18.sp else 25.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.8.sp
        )
        // The tagline appears only at full size. The onSurfaceVariant color keeps it quieter than
        // the wordmark.
        if (!compact) Text("Business communications", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun JointtechsMark(modifier: Modifier = Modifier) {
    // ContentScale.Fit keeps the image's aspect ratio within the given bounds, so the logo is
    // never cropped.
    Image(
        painter = painterResource(R.drawable.ic_jointtechs_official),
        contentDescription = "Exampleco",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}
