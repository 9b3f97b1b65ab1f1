/*
 * Shows a fixed privacy policy as formatted text inside a scroll view, with three buttons below
 * it, and records the user's answer in shared preferences. When the fragment attaches, it
 * publishes itself through a static reference, so other code can reach it with getThis or ask
 * isActive without holding a reference to the fragment. onStart sets the activity's action bar
 * title. onCreateView builds the view, applies the theme colours and sends clicks from all three
 * buttons to onClick. The positive and neutral buttons write false under one preference key and
 * then call MainActivity's onBackPressed; the negative button only makes that call.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.theme.CustomTheme;

/**
 * Extends SuperFragment, which supplies the mFragmentType field and the isActiveView method used
 * below. It acts as its own click listener, so one onClick serves every button in the layout
 * instead of one anonymous listener per button.
 */
public class UpdatedPolicyFragment extends SuperFragment implements View.OnClickListener {

    private static final String TAG = "UpdatedPolicyFragment";
    /**
     * Holds the most recently attached instance. Only setThis writes it, and only onAttach calls
     * setThis. Nothing in this class sets it back to null, so after the fragment leaves the
     * screen, getThis can still return that old instance. The field is static, so if two instances
     * were attached one after the other, the later one would replace the earlier reference.
     */
    private static UpdatedPolicyFragment mThis;

    /**
     * Fragments are recreated by the framework through a public constructor with no arguments, so
     * this one must stay argument-free. Any configuration belongs in the arguments bundle, not in
     * extra constructor parameters.
     */
    public UpdatedPolicyFragment() {
        // Tags the instance with its screen type in the field inherited from SuperFragment.
        // Setting it in the constructor means the value is already there before attach, so code
        // that holds the fragment right after creating it sees the right type.
        mFragmentType = AppCommon.FragmentType.UpdatedPolicy;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is published before super.onAttach runs. Anything reached during
        // the superclass attach that calls getThis or isActive therefore finds this instance, not
        // null or a previous one.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the title is set again each time the screen
        // becomes visible, for example after a screen that changed the title is closed. It depends
        // on MainActivity.getThis returning the hosting activity. The title text comes from
        // Lang.getText, which is given the literal Privacy policy as its second argument.
        MainActivity.getThis().setActionBarTitle(false, Lang.getText("", "Privacy policy"), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself; attaching here as well would add it twice. All the views below are
        // looked up in this inflated tree, not in the activity, so their ids only need to be
        // unique within this layout.
        View v = inflater.inflate(R.layout.updated_policy_fragment, container, false);
        RelativeLayout rlRoot = v.findViewById(R.id.upfRlRoot);
        ScrollView svRoot = v.findViewById(R.id.upfSvRoot);
        TextView tvUpdatedPolicy = v.findViewById(R.id.upfTvUpdatedPolicy);
        RelativeLayout rlFooterHolder = v.findViewById(R.id.upfRlFooterHolder);
        Button btnPositive = v.findViewById(R.id.upfBtnPositive);
        Button btnNegative = v.findViewById(R.id.upfBtnNegative);
        Button btnNeutral = v.findViewById(R.id.upfBtnNeutral);
        //  set html text
        tvUpdatedPolicy.setText(Html.fromHtml(
                "<section class=\"section section--last\">\n" +
                "<div class=\"col-12\">\n" +
                "          <h2 class=\"header-home__title\">Our Privacy Policy</h2>\n" +
                "          <p class=\"header-home__description header-home__description--big header-home__description--faq\">\n" +
                "\t\t\tThank you for your interest in IxroFen. We welcome you to our website, as well as all related websites, mobile applications, web applications and products and services provided by us. IxroFen provides messaging, internet-calling and other services as mentioned on our website, to users around the world (“<strong>Services</strong>”).</p>\n" +
                "        </div>  <div class=\"container\">\n" +
                "    <div class=\"row privacy\">\n" +
                "      <div id=\"top\" class=\"col-9 col-t-12\">\n" +
                "        <div class=\"privacy__content\">\n" +
                "          <div id=\"chapter1\" class=\"privacy__chapter chapter\">\n" +
                "\n" +
                "\t\t\t<p>PLEASE NOTE THAT THERE ARE IMPORTANT DIFFERENCES BETWEEN IXROFEN AND YOUR MOBILE/ FIXED-LINE TELEPHONE. OUR SERVICES DO NOT PROVIDE ACCESS TO EMERGENCY SERVICE PROVIDERS (INCLUDING THE POLICE, FIRE DEPARTMENT OR HOSPITALS) OR OTHERWISE CONNECT TO PUBLIC SAFETY ANSWERING POINTS. PLEASE ENSURE THAT YOU CAN CONTACT YOUR RELEVANT EMERGENCY SERVICE PROVIDERS THROUGH A MOBILE, FIXED-LINE TELEPHONE OR ANY OTHER WAY.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>This document, i.e., Privacy Policy (“<strong>Policy</strong>”) contains the manner and details in which <strong>Acme Example Corp</strong>, that owns and controls the platform known as IxroFen (<strong>“IxroFen”, “we”, “our”, “us”</strong>) collects and processes the data that you, the reader of this Policy (<strong>“User”, “you”, “your”</strong>), provide to us.</p>\n" +
                "\n" +
                "\t\t\t<p>As you may have noticed, we collect and process certain data in the course of providing our Services, such as through the IxroFen App/ Website. We understand that the data that we may collect in the course of providing you Services, may contain information that is personal in nature. Since we value the privacy and security of your personal information as much as you do, we would like you to understand the exact nature of the personal data that we collect from you and how we will use it, store it and whom we may share it with.</p>\n" +
                "\n" +
                "\t\t\t<p>Additionally, please also read our Terms of Use for IxroFen available at <a href=\"https://www.acme.example/\">https://www.acme.example/.</a> This Policy and the Terms of Use are to be read in consonance and form part of a single understanding. Any capitalised terms not defined herein, shall be interpreted to mean as defined in the Terms of Use.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>1.\tWHAT IS THE AIM OF THIS POLICY?</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>Broadly, this Policy governs the manner in which IxroFen handles all personal data provided by you while using the Services.</p>\n" +
                "\n" +
                "\t\t\t<p>This Policy is specifically aimed at achieving the following:</p>\n" +
                "\n" +
                "\t\t\t<ul>\n" +
                "\t\t\t\t<li>1. Help you understand the exact nature of the personal data that we collect; </li>\n" +
                "\t\t\t\t<li>2. Explain why we collect and what we do with the personal data that you share with us; and</li>\n" +
                "\t\t\t\t<li>3. Explain to you, your rights in relation to what personal data we use and how we can use it. </li>\n" +
                "\t\t\t</ul>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>This Policy may get updated from time to time pursuant to change in applicabe law, scope of our servies or otherwise. The date at the top of the Policy shall reflect the date on which the Policy was last revised. In the event there are material changes to the Policy, we may send you an additional notice by way of a notification or adding a statement on the Services. While we will try to keep you apprised of material policy changes, it is not our duty to inform you of any and every change that is brought about in this Policy and you should visit our website to peruse the Policy from time to time.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>Should you have any questions or concerns in relation to this Policy, you are always welcome to contact us by writing to us at contact@acme.example and we’ll endeavour to do our best to address them.</p> \n" +
                "\n" +
                "\t\t\t<p>Although we aim to be completely transparent in the manner we choose to protect your privacy, you may not agree with the terms of this Policy. In that case, please remember it is your choice whether you wish to continue using our Services.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>2. INFORMATION THAT WE COLLECT FROM YOU WHILE PROVIDING THE SERVICES</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>For effective and optimal utilisation of our Services, we collect the certain user data from our users. Such information/ data is requested at the time of you logging in to the App/ Website. The following type of user data is collected by us for our Services:</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<ul>\n" +
                "\t\t\t\t<li>1. Your name;</li>\n" +
                "\t\t\t\t<li>2. Your phone number; and</li>\n" +
                "\t\t\t\t<li>3. Access to your phone book contacts.</li>\n" +
                "\t\t\t</ul>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>We would like to highlight that the aforementioned collection of data by us is always done with your prior consent and in performance of the Terms of Use. We keep the legitimate interests of our users in mind at all times and any data collection and processing is done in accordance with applicable law. Availing our Services requires you to receive text messages (from us or third-party service providers) with codes for the purposes of registering on IxroFen. There are no unique user passwords set by any user for accessing their accounts.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>3.INFORMATION THAT IS GENERATED BY YOU WHILE AVAILING THE SERVICES</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>We understand that you will be sharing information with other users during the use of our Services. We do not retain any of your information shared with other users (such as messages, media, voice messages, etc.) (<strong>“Media”</strong>). All such Media are stored locally on your device, and are deleted from our servers after expiry of 7 days from such Media being shared by you. We also provide end-to-end encryption for our Services, which is set to ‘active’ by default when you use our Services. This means that your Media is encrypted and therefore not accessible by us or third parties from reading them.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>4.TECHNICAL INFORMATION COLLECTED BY US THROUGH YOUR USE OF THE SERVICES</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>Certain type of technical information is automatically collected by us when you use IxroFen or any of the Services available on IxroFen. Such technical information includes information about (i) type of device (such as unique device ID, network connection type, provider, network and device performance, browser type, operating system, version of the App/ Website); and (ii) status information i.e. information about your online and status message changes on our Services, such as whether you are online, when you last used our Services, and when you last updated your status message; on which IxroFen or our Services are being accessed on. We would like to mention again that such technical information is collected with your consent pursuant to the Terms of Use.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>5. WHY WE COLLECT AND PROCESS PERSONAL DATA</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<ul>\n" +
                "\t\t\t\t<li>1. To allow us to create and administer your Account (as defined in our Terms of Use) on the App/Website and provide support services.</li>\n" +
                "\t\t\t\t<li>2. To comply with legal obligations and requests by law enforcement. </li>\n" +
                "\t\t\t\t<li>3. To establish, exercise, or defend legal claims.</li>\n" +
                "\t\t\t\t<li>4. To conduct business planning and forecasting.</li>\n" +
                "\t\t\t\t<li>5. Financial and business interest in marketing, promotional, and advertising purposes.</li>\n" +
                "\t\t\t\t<li>6. To constantly enable us to diagnose and identify any technical advancements, troubleshoot issues.</li>\n" +
                "\t\t\t\t<li>7. Improve our Services and develop new Services from time to time.</li>\n" +
                "\t\t\t\t<li>8. To detect, investigate and prevent fraudulent transactions and other illegal activities and protect the rights and property of IxroFen.</li>\n" +
                "\t\t\t</ul>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\">USAGE OF THE DATA</p>\n" +
                "\t\t\t<p>The different purposes for which we may use your information are:</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<ul>\n" +
                "\t\t\t\t<li>1.\tTo provide you with the Services and improve upon them.</li>\n" +
                "\t\t\t\t<li>2.\tTo answer your questions or requests for information or handle your complaints.</li>\n" +
                "\t\t\t\t<li>3.\tTo ensure that facilities provided by us on the Services is presented in the most effective manner for you and for your computer or other devices.</li>\n" +
                "\t\t\t\t<li>4.\tTo carry out our obligations arising from any agreements entered into between you and us.</li>\n" +
                "\t\t\t\t<li>5.\tTo notify you about updates or changes to Services, Website and the App features and content.</li>\n" +
                "\t\t\t\t<li>6.\tTo understand your broad, non-specific geographic location to help us identify groups of users by general geographic market (such as zip code, state or country).</li>\n" +
                "\t\t\t\t<li>7.\tTo serve our advertisements to you through third party platforms, such as Facebook or Google, on other sites and apps or across your devices, to the extent that you have provided consent for such uses under applicable law.</li>\n" +
                "\t\t\t\t<li>8.\tWe may also ask you to complete surveys that we use for research purposes, although you have the option to not respond to them.</li>\n" +
                "\t\t\t</ul>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>6. TRACKING TECHNOLOGIES</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p>IxroFen and our analytics partners use technologies such as cookies, beacons, tags, and scripts to enable a service to recognize your device so you don't have to provide the same data several times during one task, to recognize that you may have already given a username and password so you don't need to do it for every web page requested, and to measure how people are using the Services.</p>\n" +
                "\n" +
                "\t\t\t<p>We use local storage, such as CEPH, to store content data and preferences. Various browsers may offer their own management tools for removing HTML5.</p>\n" +
                "\n" +
                "\t\t\t<p>We partner with third parties, such as Facebook and Google, to manage our advertising of the Services on other sites or platforms as well as across other devices you use, based on your past visits to our Website. Our third-party partners may use technologies such as cookies to gather data about your activities within the Services to deliver such advertising to you, including retargeting ads. We are not always able to respond to ‘do-not-track signals’. Please note that this does not opt you out of being served advertisements. You may continue to receive generic ads on these third-party platforms. You may also opt out of receiving advertisements across devices by adjusting your ad preference in your relevant device account, Google account, Apple account.</p>\n" +
                "\n" +
                "\t\t\t<p>We use third party trackers to let us know when users have visited IxroFen and used the Services by “clicking-through” our sponsored advertising or content hosted on third party platforms. The Services use third party analytics code to gather statistical data. Such an analytics code sets cookies to help us accurately estimate the number of visitors to the Services and the volume of usage of the Services. This is done to ensure that the Services are available when you want them and are fast. We will acquire consent from you in order to use such trackers to the extent required by applicable law.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>7. COOKIE POLICY</strong></p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\">INFORMATION COLLECTED USING COOKIES AND OTHER WEB TECHNOLOGIES </p>\n" +
                "\n" +
                "\t\t\t<p>Like many website owners and operators, we, may use cookies, pixel tags, local storage, and other technologies (<strong>“Technologies”</strong>) to automatically collect information through your use of our Services. We use Technologies that are essentially small data files placed in a device that allow us to record certain pieces of information whenever you open or interact with our Services, and to recognize you across devices. We use automated data collection tools such as cookies and Web Beacons to collect certain information.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\">COOKIES</p>\n" +
                "\n" +
                "\t\t\t<p>A cookie is a small text file that is placed on the hard drive of your device by a web page server. Cookies contain information that can later be read by a web server in the domain that issued the cookie to you. Web beacons, tags, and scripts may be used on the Website or in emails to help us deliver cookies, count visits, understand usage and advertising campaign effectiveness, and determine whether an email has been opened and clicked on. We may receive reports based on the use of the Technologies by our service/ analytics providers on an individual and aggregated basis.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\">Why does IxroFen use cookies?</p>\n" +
                "\t\t\t \n" +
                "\t\t\t<p>When you visit our Website, we may place a number of cookies in your browser. These are first-party cookies, and they allow us to hold session information as you navigate within the site. For example, we use cookies on our Website to improve your experience, and track and analyse usage, navigational, and other statistical information. You can control the use of cookies at the individual browser level. If you choose not to activate cookies or to later disable them, you can still visit our Website, but your ability to use some features may be limited.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\">Cookies IxroFen uses</p>\n" +
                "\n" +
                "\t\t\t<p>Many jurisdictions require or recommend that website operators disclose the type of cookies they use and occasionally get consent from Users before placing certain cookies.</p>\n" +
                "\n" +
                "\t\t\t<p>We may use any of the following categories of cookies on our Website/ App as detailed below. Each cookie falls within one of these four categories:</p>\n" +
                "\n" +
                "\t\t\t<table id=\"customers\">\n" +
                "\t\t\t  <tbody><tr>\n" +
                "\t\t\t\t<th style=\"width: 20%;\">Type of Cookies</th>\n" +
                "\t\t\t\t<th>Description</th>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Essential Cookies</td>\n" +
                "\t\t\t\t<td>Essential cookies (first-party cookies) are sometimes called “strictly necessary” as without them we cannot provide many services that you need on a website. For example, essential cookies help remember your preferences as you move around the Website.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Analytics Cookies</td>\n" +
                "\t\t\t\t<td>These cookies track information about Website visits so we can make improvements and report our performance. These cookies collect information about how visitors use the Website, which site the User came from, the number of each User’s visits, and how long a User stays on the Website. We might also use analytics cookies to test new features to see how Users react to them.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Functionality or Preference Cookies</td>\n" +
                "\t\t\t\t<td>During your visit to the Website, these cookies are used to remember information you have entered or choices you make such as your username, language, or region. They also store your preferences when personalizing the Website to optimize your use of IxroFen, for example, your preferred language. These preferences are remembered through the use of the persistent cookies, and the next time you visit the Website you won’t have to set them again.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t</tbody></table>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>8. SENSITIVE DATA</strong></p>\n" +
                "\n" +
                "\t\t\t<p>When you make an Account with us and use the Services, you have access to features that allow you to share information on the App/ Website. Some of the information you choose to provide us may be considered “special” or “sensitive” in certain jurisdictions. By choosing to post this information on the App/ Website, you consent to our processing of that information.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>9. YOUR RIGHTS OVER THE PERSONAL DATA THAT YOU SHARE WITH US</strong></p>\n" +
                "\n" +
                "\t\t\t<table id=\"customers\">\n" +
                "\t\t\t  <tbody><tr>\n" +
                "\t\t\t\t<th style=\"width: 20%;\">Your rights</th>\n" +
                "\t\t\t\t<th>Explanation</th>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to confirmation and access</td>\n" +
                "\t\t\t\t<td>The right to be informed of, and request access to your personal data that is collected and processed by us.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to correction, rectification, and erasure</td>\n" +
                "\t\t\t\t<td>The right to request that any incomplete or inaccurate personal data provided be updated, corrected or erased.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to restrict</td>\n" +
                "\t\t\t\t<td>The right to request that we temporarily or permanently stop processing all or some part of the personal data that you provide to us.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  \n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to object</td>\n" +
                "\t\t\t\t<td>a) The right, at any time, to object to us from processing your personal data on grounds relating to your particular situation;<br>\n" +
                "\n" +
                "\t\t\t\tb)\tThe right to object to your personal data being processed for direct marketing purposes.\n" +
                "\t\t\t\t</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to data portability</td>\n" +
                "\t\t\t\t<td>The right to request a copy of your personal data in an electronic format and the right to have such personal data transferred or transmitted to a third-party service.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t  <tr>\n" +
                "\t\t\t\t<td>Right to not be subject to automated decision making</td>\n" +
                "\t\t\t\t<td>The right to not be subject to a decision based on automated decision making basis the personal data that you share with us. This includes profiling, in the event that such profiling would have a legal effect on you or a similar significant effect.</td>\n" +
                "\t\t\t  </tr>\n" +
                "\t\t\t</tbody></table>\n" +
                "\t\t\t\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>10. WHO DO WE SHARE YOUR DATA WITH?</strong></p>\n" +
                "\n" +
                "\t\t\t<p>From time to time and in accordance with applicable law, we may share your personal data with third-parties such as (i) service providers and advisors; (ii) fraud prevention vendors; (iii) payment processors; (iv) law enforcement authorities; (v) our group companies, subsidiaries and affiliates; (vi) advertising partners; (vii) data analytical engines; (viii) social media partners of IxroFen (to the extent required); (ix) any entity who seeks to acquire or invest in IxroFen.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>11. HOW DO WE PROTECT YOUR DATA?</strong></p>\n" +
                "\n" +
                "\t\t\t<p>We implement technical and organisational measures to help protect the security of your personal data including pseudonymisation, encryption, access, and retention policies to guard against unauthorised access and unnecessary retention of personal data in our systems.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>12. RETENTION AND DELETION OF DATA</strong></p>\n" +
                "\n" +
                "\t\t\t<p><strong><u>Retention of data:</u></strong> We collect and store your data for only as long as it is necessary for you to access your Account to use the Services on the App. In addition to this, we may also retain your data for legitimate and essential business purposes, including but not limited to making data-driven business decisions, complying with legal obligations and resolving any disputes that may arise from time to time.</p>\n" +
                "\n" +
                "\t\t\t<p><u><strong>Deletion of data:</strong></u> Unless legally allowed or legally mandated to store such data, upon receiving a request, we will delete all your personal data or anonymize it so that such data is no longer identifiable to you as an individual.</p>\n" +
                "\n" +
                "\t\t\t<p>Finally, and this is important, you should understand that users who see the content you provide can always save it using any number of techniques: screenshots, in-app functionality, or any other image-capture technology. It is also possible, as with any digital information, that someone might be able to access messages forensically or find them in a device temporary storage. Keep in mind that, while our systems are designed to carry out our deletion practices automatically, we cannot guarantee that deletion will occur within a specific timeframe. And we may need to suspend those deletion practices if we receive a valid legal process asking us to preserve content or if we receive reports of abuse or other Terms of Use violations.</p>\n" +
                "\t\t\t\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>13. TRANSFER OF DATA</strong></p>\n" +
                "\n" +
                "\t\t\t<p>While IxroFen is based in India, we may transfer your data to third-parties that are located in countries other than India or to the country you are accessing the Services from. Therefore, your personal data may be subject to privacy laws that are different from your country. In such an instance, please note that IxroFen shall transfer your personal data in accordance with applicable privacy laws and your acceptance of the Terms of Use and this Policy as well as use of our Services shall be considered as consent towards such transfer of personal data.</p>\n" +
                "\n" +
                "\t\t\t<p class=\"privacy__chapter-description--bold\"><strong>15. CONTACT US</strong></p>\n" +
                "\n" +
                "\t\t\t<p>If you have any questions regarding this Policy, please feel free to reach out to us by contacting our Grievance Officer/Data Protection Officer [Mr./Ms. _________] by writing an email to contact@acme.example or by writing to us at the following address:</p>\n" +
                "\t\t\t<p>Acme Example Corp<br>\n" +
                "\t\t\tRegistered Office: 1 Example Street, Sample Zone<br>\n" +
                "\t\t\tExample City – 000000.</p>\n" +
                "\t\t\t\n" +
                "          </div>\n" +
                "        </div>\n" +
                "      </div>\n" +
                "    </div>\n" +
                "  </div>\n" +
                "</section>"));
        // The policy above is one HTML string turned into styled text by Html.fromHtml. As in
        // HTML, the newline and tab characters inside the string count only as whitespace, so
        // visible breaks come from block tags such as p and br. Anyone editing the wording must
        // keep the inner quotes escaped. The text colour is applied after setText and comes from
        // MainActivity, so it follows the current theme instead of a colour fixed in the layout.
        tvUpdatedPolicy.setTextColor(MainActivity.getColorAppDisplayText());
        // Picks the footer background by theme. In the dark theme, the footer that holds the
        // buttons takes the primary colour; otherwise it takes the general app background colour.
        // The check runs once, while the view is built, so a theme change only shows after the
        // view is created again.
        if (CustomTheme.isDarkTheme())
            rlFooterHolder.setBackgroundColor(MainActivity.getColorPrimary());
        else rlFooterHolder.setBackgroundColor(MainActivity.getColorAppBg());
        // The scrolling policy area always gets getColorAppBgLite, whichever theme branch ran
        // above. Only the footer colour depends on that branch.
        svRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        // The buttons are only connected to this listener here; what each one does is decided by
        // its id in onClick. A new button in the layout needs both a setOnClickListener call here
        // and a case there.
        btnPositive.setOnClickListener(this);
        btnNegative.setOnClickListener(this);
        btnNeutral.setOnClickListener(this);
        return v;
    }

    /**
     * Private, so only this class can set the static reference; onAttach is its only caller.
     */
    private static void setThis(UpdatedPolicyFragment fragment) {
        mThis = fragment;
    }

    /**
     * Returns the instance that attached last, or null if none has attached while the class has
     * been loaded. It does not check whether that instance still has a view, so callers that need
     * a live screen should ask isActive first.
     */
    public static UpdatedPolicyFragment getThis() {
        return mThis;
    }

    /**
     * Answers false when no instance has attached yet. Otherwise it passes the question to
     * isActiveView, inherited from SuperFragment, on the stored instance. The null check means
     * callers don't have to test getThis for null themselves.
     */
    public static boolean isActive() {
        if (mThis != null)
            return mThis.isActiveView();
        else return false;
    }

    // region onClick and callback

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view. Only the three buttons registered in
        // onCreateView reach here, and any other id would pass through the switch without doing
        // anything.
        switch (view.getId()) {
            // The positive and neutral cases fall through into one branch, so both take the same
            // action. Giving the neutral button its own behaviour needs a separate case with its
            // own break.
            case R.id.upfBtnPositive:
            case R.id.upfBtnNeutral:
                // accepting the policy clears the pending-policy flag
                SharedPref.write("KPROC", false);
                // The preference is written before the back call, so by the time the activity
                // handles it and any following screen reads the key, the new value is already
                // stored.
                MainActivity.getThis().onBackPressed();
                break;
            // Declining writes nothing, so the key keeps whatever value it had before. It then
            // makes the same activity back call as the other two buttons, so this path differs
            // from theirs only in that missing write.
            case R.id.upfBtnNegative:
                MainActivity.getThis().onBackPressed();
                break;
        }
    }
    // endregion

    public boolean onBackPressed() {
        // Always returns false and does nothing else; any caller gets false every time, and no
        // preference is written on this path.
        return false;
    }

}
