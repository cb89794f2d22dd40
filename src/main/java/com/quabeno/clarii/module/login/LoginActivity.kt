/*
 * Runs a login screen where the user types a phone number, or an email when AppConfig.IS_OVERSEA
 * is set, and a verification code, and the LoginViewModel does the actual sending and logging in.
 * Text watchers copy each edit into the view model's fields, the checkbox sets its agreed flag,
 * and throttled clicks call sendVerifyCode or loginByVerifyCode. The view model reports back
 * through LiveData: a successful login closes the activity, the countdown switches between the
 * get-code link and the timer label, and agreementRequired opens a consent dialog. From that
 * dialog, Agree calls loginByVerifyCode(true). Span-styled texts open agreement pages in
 * WebViewActivity or offer a call to customer service.
 */
package com.quabeno.clarii.module.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding4.view.clicks
import com.quabeno.clarii.R
import com.quabeno.clarii.WebViewActivity
import com.quabeno.clarii.utils.AgreementUrls
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.EventTracker
import com.quabeno.clarii.utils.PhoneUtils
import config.AppConfig
import databinding.ActivityLoginBinding
import databinding.DialogCallBinding
import databinding.DialogProtocolBinding
import login.LoginViewModel
import java.util.concurrent.TimeUnit

class LoginActivity : ComponentActivity() {
    private lateinit var binding: ActivityLoginBinding
    /**
     * Created on first use, which is the first observe call in onCreate; with the activity as
     * owner, the provider returns the same instance after a configuration change.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }

    /**
     * The Disposables returned by the two subscribe calls are not kept, so the lint check for
     * unused results is suppressed.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)

        // Only true finishes the screen; false is ignored.
        viewModel.loginSuccess.observe(this) {
            if (it) finish()
        }

        viewModel.countdown.observe(this) {
            // Zero means the timer is idle, so the get-code link shows again and the label is
            // hidden but keeps its space.
            if (it == 0) {
                binding.tvGetCode.visibility = View.VISIBLE
                binding.tvCountdown.visibility = View.INVISIBLE
            } else {
                // Focus moves to the code field only when the value is exactly 59; other nonzero
                // values just refresh the label.
                if(it==59){
                    binding.etVerify.requestFocus()
                }
                binding.tvGetCode.visibility = View.INVISIBLE
                binding.tvCountdown.visibility = View.VISIBLE
                // getString fills the placeholder, e.g. 42 puts "42" into the
                // verify_code_countdown text.
                binding.tvCountdown.text = String.format(getString(R.string.verify_code_countdown, it.toString()))
            }
        }

        // Any emitted value opens the dialog; the value itself is not checked.
        viewModel.agreementRequired.observe(this) {
            this.showAgreementDialog()
        }

        binding.etNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The whole field text is copied after every edit, so viewModel.phone always
                // matches the field; a null Editable is skipped.
                s?.toString()?.let { viewModel.phone = it }
            }
        })
        binding.etVerify.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let { viewModel.verifyCode = it }
            }
        })

        binding.ivBack.setOnClickListener { finish() }

        // Overseas builds accept free text with an email hint; other builds get a phone keypad.
        if(AppConfig.IS_OVERSEA) {
            binding.etNumber.setHint(R.string.email_login)
            binding.etNumber.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            binding.etNumber.inputType = InputType.TYPE_CLASS_PHONE
        }
        setupPrivacyText()

        // throttleFirst passes the first tap and drops any more for 1000 ms, e.g. taps at 0, 400
        // and 1200 ms send requests at 0 and 1200 only.
        binding.tvGetCode
            .clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                EventTracker.instance.trackEvent("login_code_get")
                viewModel.sendVerifyCode()
            }
        binding.btnLogin
            .clicks()
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe {
                EventTracker.instance.trackEvent("login_click")
                // Called with its default argument here, unlike the consent dialog, which passes
                // true.
                viewModel.loginByVerifyCode()
            }
        binding.cbAgree.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.agreed = isChecked
        }

        setupAgreementText()
    }

    /**
     * Builds intro + service text + space + policy text + trailing text, and styles two of those
     * pieces as clickable spans.
     */
    private fun setupPrivacyText() {
        binding.tvPrivacy.linksClickable = true
        binding.tvPrivacy.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight keeps a tapped span from flashing a coloured background.
        binding.tvPrivacy.highlightColor = resources.getColor(android.R.color.transparent, null)
        val defaultText: String = resources.getText(R.string.privacy_text_1).toString()
        var callServiceText: String = resources.getText(R.string.user_service_privacy).toString()
        if(AppConfig.IS_OVERSEA) {
            callServiceText = resources.getText(R.string.user_service_privacy_oversea).toString()
        }
        val privacyPolicyText: String = resources.getText(R.string.privacy_text_2).toString()
        val privacyText3: String = resources.getText(R.string.privacy_text_3).toString()
        // Example: intro 10, service 8, policy 6, trailing 4 chars give the first span [10,18),
        // the space at 18, policy at [19,25) and the second span [25,29).
        val spannableString =
            SpannableString.valueOf(defaultText + callServiceText + " " + privacyPolicyText + privacyText3)

        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (widget is TextView) {
                        widget.setHighlightColor(resources.getColor(android.R.color.transparent, null));
                    }
                    // The service text itself is shown as the number and passed on for dialing.
                    showCallDialog(callServiceText)
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color, null))
                }
            }, defaultText.length, defaultText.length + callServiceText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // The "+ 1" skips the space placed after the service text
        spannableString.setSpan(
            object : ClickableSpan() {
                // This span is styled as a link, but its click only resets the highlight.
                override fun onClick(widget: View) {
                    if (widget is TextView) {
                        widget.setHighlightColor(resources.getColor(android.R.color.transparent, null));
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color, null))
                }
            }, defaultText.length + callServiceText.length + 1 + privacyPolicyText.length,
            defaultText.length + callServiceText.length + 1 + privacyPolicyText.length + privacyText3.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        binding.tvPrivacy.text = spannableString
    }

    /**
     * Joins five strings and makes the service-agreement and privacy-policy pieces open in
     * WebViewActivity.
     */
    private fun setupAgreementText() {
        binding.tvAgreement.linksClickable = true
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        val privacyText: String = resources.getText(R.string.read_agreement).toString()
        val serviceAgreementText: String = resources.getText(R.string.service_agreement).toString()
        val andText: String = resources.getText(R.string.and).toString()
        val privacyPolicyText: String = resources.getText(R.string.privacy_policy).toString()
        val privacyText2: String = resources.getText(R.string.read_agreement_2).toString()
        // Example: lead 5, service 4, "and" 1, policy 4 chars give spans [5,9) and [10,14).
        val spannableString =
            SpannableString.valueOf(privacyText + serviceAgreementText + andText + privacyPolicyText + privacyText2)

        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // A stored URL takes priority, and the fixed default is used only when the
                    // preference is an empty string.
                    val url = AppPreferences.userAgreement.ifEmpty {
                        AgreementUrls.serviceAgreementUrl
                    }
                    WebViewActivity.start(this@LoginActivity, url)
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    // The white link colour is used here, not the one the privacy line uses.
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color_white, null))
                }
            }, privacyText.length, privacyText.length + serviceAgreementText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = AppPreferences.privacyPolicy.ifEmpty {
                        AgreementUrls.privacyPolicyUrl
                    }
                    WebViewActivity.start(this@LoginActivity, url)
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color_white, null ))
                }
            }, privacyText.length + serviceAgreementText.length + andText.length,
            privacyText.length + serviceAgreementText.length + andText.length + privacyPolicyText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        binding.tvAgreement.text = spannableString
    }

    /**
     * Shows the number in a bottom dialog. Call hands the number to PhoneUtils and then closes;
     * Cancel only closes.
     */
    private fun showCallDialog(phoneNumber: String){
        val dialog = Dialog(this, R.style.TransparentAlertDialog)
        val b = DialogCallBinding.inflate(layoutInflater)
        dialog.setContentView(b.root)

        b.tvPhone.text = phoneNumber

        b.tvCall.setOnClickListener {
            PhoneUtils.instance.showCallDialog(this@LoginActivity, phoneNumber)
            dialog.dismiss()
        }
        b.tvCancel.setOnClickListener { dialog.dismiss() }

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // Stretch the dialog across the full width at the bottom of the screen
        val window = dialog.window
        // If the dialog has no window, every safe call below is skipped and the dialog shows with
        // default layout.
        val manager = window?.attributes
        manager?.gravity = Gravity.START or Gravity.BOTTOM
        manager?.width = resources.displayMetrics.widthPixels
        manager?.y = 0
        manager?.x = 0

        try {
            // Pushes the changed attributes to the window; any exception is printed and the dialog
            // is still shown.
            dialog.onWindowAttributesChanged(manager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialog.show()
    }

    /**
     * Consent dialog with the intro, service agreement and privacy policy on separate lines, each
     * link opening its page.
     */
    private fun showAgreementDialog(){
        val dialog = Dialog(this)
        val b = DialogProtocolBinding.inflate(layoutInflater)
        dialog.setContentView(b.root)

        b.tvTitle.setText(R.string.agreement_dialog_title)
        // Apply the background to the dialog's outer container view
        (b.root.parent?.parent?.parent as? View)?.setBackgroundResource(R.drawable.bg_agreement_dialog)

        val privacyText: String = getText(R.string.privacy_dialog_text_1).toString()
        val serviceAgreementText: String = resources.getText(R.string.service_agreement).toString()
        val privacyPolicyText: String = resources.getText(R.string.privacy_policy).toString()
        // Example: intro 7, service 4, policy 6 chars put newlines at 7 and 12, so spans are
        // [8,12) and [13,19); the +1 and +2 skip those newlines.
        val spannableString = SpannableString.valueOf("$privacyText\n$serviceAgreementText\n$privacyPolicyText")
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Same stored URL with default fallback as the agreement line, so both entry
                    // points open the same page.
                    val url = AppPreferences.userAgreement.ifEmpty {
                        AgreementUrls.serviceAgreementUrl
                    }
                    WebViewActivity.start(this@LoginActivity, url)
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color_white, null ))
                }
            }, privacyText.length + 1, privacyText.length + serviceAgreementText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = AppPreferences.privacyPolicy.ifEmpty {
                        AgreementUrls.privacyPolicyUrl
                    }
                    WebViewActivity.start(this@LoginActivity, url)
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.setUnderlineText(false)
                    ds.setColor(resources.getColor(R.color.login_privacy_link_color_white, null ))
                }
            }, privacyText.length + serviceAgreementText.length+2,
            privacyText.length + serviceAgreementText.length + 2 + privacyPolicyText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        b.tvContent.linksClickable = true
        b.tvContent.movementMethod = LinkMovementMethod.getInstance()
        b.tvContent.text = spannableString

        b.tvDisagree.setText(R.string.not_agreed)
        b.tvDisagree.setOnClickListener { dialog.dismiss() }

        b.tvAgree.setText(R.string.agreed_issue)
        b.tvAgree.setOnClickListener {
            // The dialog closes first; passing true then tells loginByVerifyCode the user has just
            // consented.
            dialog.dismiss()
            viewModel.loginByVerifyCode(true)
        }

        // Back or an outside tap closes the dialog without logging in, the same as Disagree.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()
    }
}
