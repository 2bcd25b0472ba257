/*
 * Shows the user's avatar as a circular image with an icon fallback, and lets a signed-in user
 * replace or remove it. In AvatarEditor, a tap opens the system photo picker, either directly or
 * through a menu. The picked image is turned into JPEG bytes by avatarJpeg on a background
 * dispatcher, and those bytes go to Account.uploadAvatar. The shared busy flag covers both the
 * upload and the removal coroutines: it dims the image, shows a spinner and disables taps until
 * the account call returns.
 */
package com.welnorix.footmesh.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.L
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AvatarImage(size: Dp = 52.dp) {
    // url is null when signed out, so a stored avatarUrl is not shown after sign-out; null also
    // covers an account without an avatar.
    val url = Account.me.avatarUrl.takeIf { Account.signedIn }
    val fallback: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Person, null,
            modifier = Modifier.size(size).clip(CircleShape)
                .background(C.primary.copy(alpha = 0.10f))
                .padding(size * 0.23f),
            tint = C.primary,
        )
    }
    if (url == null) {
        fallback()
    } else {
        // The same fallback icon fills the circle while Coil loads and when loading fails, so the
        // slot never appears empty.
        SubcomposeAsyncImage(
            model = url,
            contentDescription = null,
            loading = { fallback() },
            error = { fallback() },
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    }
}

@Composable
fun AvatarEditor() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    fun toast(text: String) = Toast.makeText(ctx, L(text), Toast.LENGTH_SHORT).show()

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            // Any exception from decoding or encoding becomes null, so an unreadable image ends in
            // the failure message instead of a crash.
            val jpeg = withContext(Dispatchers.Default) { runCatching { avatarJpeg(ctx, uri) }.getOrNull() }
            // Code 0 marks a local failure: the upload is skipped and the result falls into the
            // else branch of the message choice below.
            val code = if (jpeg == null) 0 else Account.uploadAvatar(jpeg)
            busy = false
            toast(
                when (code) {
                    200 -> "头像已更新"
                    429 -> "更换太频繁，请稍后再试"
                    else -> "头像上传失败，请换一张图片再试"
                },
            )
        }
    }

    fun pick() = picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    if (!Account.signedIn) {
        AvatarImage()
        return
    }
    Box(
        contentAlignment = Alignment.BottomCenter,
        modifier = Modifier
            .clip(CircleShape)
            .clickable(enabled = !busy) {
                // With no current avatar there is nothing to remove, so the menu is skipped and
                // the picker opens at once.
                if (Account.me.avatarUrl == null) pick() else menu = true
            }
            .semantics { contentDescription = L("更换头像") },
    ) {
        Box(modifier = Modifier.alpha(if (busy) 0.5f else 1f)) { AvatarImage() }
        Text(
            L("更换"), color = Color.White,
            fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 2.dp)
                .background(C.ink, RoundedCornerShape(8.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
        if (busy) {
            // 52.dp matches AvatarImage's default size, and 14.dp padding on each side leaves a 24
            // dp ring centred on the avatar.
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(52.dp).padding(14.dp))
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(text = { Text(L("更换头像")) }, onClick = { menu = false; pick() })
            DropdownMenuItem(
                text = { Text(L("移除头像")) },
                onClick = {
                    menu = false
                    scope.launch {
                        busy = true
                        // busy stays true while removal is pending, which disables the click
                        // handler so a second request cannot start.
                        val ok = Account.removeAvatar()
                        busy = false
                        toast(if (ok) "头像已移除" else "操作失败，请稍后再试")
                    }
                },
            )
        }
    }
}

/** Downscale while decoding, then re-encode a white-backed square centre-crop of at most 512 px as JPEG; never upscaled. */
private fun avatarJpeg(ctx: Context, uri: Uri): ByteArray? {
    val src: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { dec, info, _ ->
            val long = maxOf(info.size.width, info.size.height)
            // Integer division picks the sample: a 5000 px long side gives 2, decoding at about
            // 2500 px; sides of 2048 or less decode at full size.
            if (long > 2048) dec.setTargetSampleSize(long / 2048)
            // A software allocator is needed because hardware bitmaps cannot be drawn onto the
            // software Canvas used below.
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Doubles the sample until the long side fits 2048: for 5000 px it goes 1, 2, 4, decoding
        // at 1250 px. If the bounds were not read, the loop does not run and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val bitmap = ctx.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null
        // Only this pre-P path reads EXIF orientation, from a fresh stream because each decode
        // consumes its own. Mirrored and other orientations count as no rotation.
        val degrees = ctx.contentResolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        if (degrees == 0f) bitmap
        else {
            val m = Matrix().apply { postRotate(degrees) }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }
    }
    val side = minOf(src.width, src.height)
    // Images whose short side is under 32 px are refused and end in the failure message.
    if (side < 32) return null
    // For a 1200x800 source: side is 800, target is 512, and the crop starts at dx 200, dy 0. A
    // 300x400 source keeps a 300 px target, so nothing is upscaled.
    val target = minOf(512, side)
    val out = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // JPEG has no alpha, so the white fill is what transparent pixels in the source turn into.
    canvas.drawColor(android.graphics.Color.WHITE)
    val dx = (src.width - side) / 2
    val dy = (src.height - side) / 2
    canvas.drawBitmap(
        src,
        Rect(dx, dy, dx + side, dy + side),
        Rect(0, 0, target, target),
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
    )
    return ByteArrayOutputStream().use {
        // Quality 90 on a square of at most 512 px keeps the payload small before it is handed to
        // uploadAvatar.
        out.compress(Bitmap.CompressFormat.JPEG, 90, it)
        it.toByteArray()
    }
}
