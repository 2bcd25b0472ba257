/*
 * Renders one screen that switches among four modes held in a single string state: code sign-in,
 * password sign-in, register and password reset. Which fields show and which checks gate the
 * submit button both follow from that mode, while a shared busy flag keeps only one send or submit
 * request running at a time. The send helper requests a code and starts a 60-second countdown that
 * a keyed effect ticks down. The submit helper picks the Account call for the mode and pops the
 * back stack on success. Errors from either helper are turned into text through Account.message
 * and shown above the submit button.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sign-in / register / password reset. 登录 is email + 邮箱验证码 or 邮箱密码;
// 注册 and 重设密码 use the code + password form. Backed by Account.
@Composable
fun SignInScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // The mode decides which fields show: code sign-in hides the password field, password sign-in
    // hides the code row, and register and reset show both.
    var mode by remember { mutableStateOf("code") }  // code | password | register | reset
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Any non-empty value disables both the send button and the submit button, and the exact value
    // picks which of them shows a waiting label.
    var busy by remember { mutableStateOf("") }      // "" | "send" | "submit"
    var error by remember { mutableStateOf("") }
    var countdown by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) { Account.loadReadiness() }
    // The effect is keyed on countdown, so each decrement restarts it. From 60 it waits one
    // second, sets 59 and relaunches, and so on down to 0, where the block does nothing and the
    // ticking stops.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown -= 1 }
    }
    // This reruns whenever Account.signedIn changes, but it pops only when no request from this
    // screen is running, which leaves the submit path to pop for itself.
    LaunchedEffect(Account.signedIn) { if (Account.signedIn && busy.isEmpty()) nav.popBackStack() }

    val emailOk = email.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
    val needCode = mode == "code"
    val needPassword = mode == "password"
    // Every mode except password sign-in needs a code of 4 to 8 digits.
    val codeOk = needPassword || code.trim().matches(Regex("^\\d{4,8}$"))
    // Password sign-in accepts any non-empty password, register and reset need at least 8
    // characters, and code sign-in skips the check. For example, "abc1234" in register mode gives
    // passwordOk false.
    val passwordOk = needCode || password.length >= (if (mode == "password") 1 else 8)
    val canSubmit = emailOk && codeOk && passwordOk

    val title = when (mode) {
        "register" -> "注册 FootMesh 账号"
        "reset" -> "重设密码"
        else -> "登录 FootMesh"
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(L(title), showBack = true)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Email 验证码 / 邮箱密码 segmented (登录 only).
            if (mode == "code" || mode == "password") {
                Segmented(
                    items = listOf("code" to "邮箱验证码", "password" to "邮箱密码"),
                    value = mode,
                    onChange = { mode = it; error = "" },
                )
            }

            OutlinedTextField(
                value = email, onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(L("邮箱")) },
                placeholder = { Text("your@email.com") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )

            if (!needPassword) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(8) },
                        modifier = Modifier.weight(1f), label = { Text(L("验证码")) },
                        placeholder = { Text(L("6 位数字")) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    TextButton(
                        onClick = { send(scope, busy = { busy = it }, setError = { error = it },
                            email = { email }, mode = { mode }, countdown = { countdown = it }) },
                        enabled = emailOk && countdown == 0 && busy.isEmpty(),
                    ) {
                        Text(
                            when {
                                // A running countdown takes precedence over the sending label, so
                                // after a success the button shows the seconds left.
                                countdown > 0 -> "$countdown " + L("秒")
                                busy == "send" -> L("发送中…")
                                else -> L("发送验证码")
                            },
                        )
                    }
                }
            }

            if (!needCode) {
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(L(if (needPassword) "密码" else "新密码（至少 8 位）")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }

            if (error.isNotEmpty()) Text(error, color = Color(0xFFC64755), fontSize = 13.sp)

            Button(
                onClick = {
                    submit(scope, busy = { busy = it }, setError = { error = it }, nav,
                        mode = { mode }, email = { email }, code = { code }, password = { password })
                },
                enabled = canSubmit && busy.isEmpty(),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text(
                    L(
                        when {
                            busy == "submit" -> "请稍候…"
                            mode == "register" -> "注册并登录"
                            mode == "reset" -> "重设并登录"
                            else -> "登录"
                        },
                    ),
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Register and reset can only be reached from password sign-in, and the back link
            // below returns there rather than to code sign-in.
            if (mode == "password") {
                Row {
                    // Register and reset links appear when their flag is on, or when
                    // readiness.isNull holds.
                    if (Account.registerEnabled || Account.readiness.isNull) {
                        TextButton(onClick = { mode = "register"; error = "" }) { Text(L("注册账号")) }
                    }
                    Spacer(Modifier.weight(1f))
                    if (Account.resetEnabled || Account.readiness.isNull) {
                        TextButton(onClick = { mode = "reset"; error = "" }) { Text(L("重设密码")) }
                    }
                }
            }
            if (mode == "register" || mode == "reset") {
                TextButton(onClick = { mode = "password"; error = "" }) { Text(L("返回密码登录")) }
            }

            Text(
                L("登录即表示同意 FootMesh 的服务条款与隐私政策。与 FootMesh App、网页版使用同一个账号。"),
                color = C.muted, fontSize = 12.sp,
            )
        }
    }
}

private fun send(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: (String) -> Unit,
    setError: (String) -> Unit,
    email: () -> String,
    mode: () -> String,
    countdown: (Int) -> Unit,
) {
    // Busy and error are set before the launch, so both buttons disable on this same click before
    // the coroutine runs.
    busy("send")
    setError("")
    // Email and mode are read through their getters inside the coroutine, so the request uses the
    // state values at that moment.
    scope.launch {
        try {
            // Map the segment to the backend purpose: 登录 → LOGIN,
            // 注册/重设 → the password-account codes.
            val purpose = when (mode()) {
                "register" -> "PASSWORD_REGISTER"
                "reset" -> "PASSWORD_RESET"
                else -> "LOGIN"
            }
            Account.sendCode(email(), purpose)
            // This is reached only when sendCode returns without throwing. A failure leaves the
            // countdown at 0, so the user can retry at once.
            countdown(60)
        } catch (e: Exception) {
            setError(Account.message(e))
        }
        // This runs after both success and a caught exception, so the send button is re-enabled
        // either way.
        busy("")
    }
}

private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: (String) -> Unit,
    setError: (String) -> Unit,
    nav: NavHostController,
    mode: () -> String,
    email: () -> String,
    code: () -> String,
    password: () -> String,
) {
    busy("submit")
    setError("")
    scope.launch {
        try {
            // Any mode not matched above falls through to reset. Codes are trimmed, but email and
            // password are passed as typed.
            when (mode()) {
                "password" -> Account.loginWithPassword(email(), password())
                "code" -> Account.loginWithCode(email(), code().trim())
                "register" -> Account.register(email(), password(), code().trim())
                else -> Account.resetPassword(email(), password(), code().trim())
            }
            // The signed-in effect skips while busy, so pop here. busy stays set: the leaving
            // screen still recomposes after the pop, and would rerun that effect and pop again.
            nav.popBackStack()
        } catch (e: Exception) {
            setError(Account.message(e))
            // Only the failure path clears busy, which re-enables both buttons so the user can
            // correct the input and retry.
            busy("")
        }
    }
}
