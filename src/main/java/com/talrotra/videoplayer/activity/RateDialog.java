/*
 * Shows a localized rate-the-app dialog unless the user has already accepted it, and stores that
 * acceptance in shared preferences. showDialog first reads the clickscore flag, and any value
 * other than off skips the dialog and reports onAlreadyRated. Otherwise it inflates the layout and
 * picks text by locale. The close image reports onClosed, and the confirm button sets the flag,
 * opens the store page and reports onConfirmed. Back presses and outside touches cannot cancel the
 * dialog, so one of the two controls ends it.
 */
package com.talrotra.videoplayer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotra.videoplayer.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import util.ActionHelper;

/**
 * 评论
 */
public class RateDialog {
    /**
     * Keys are a lowercase language code, optionally followed by a lowercase country code; for
     * example, zh with country CN gives zhcn.
     */
    private static Map<String, RateText> texts = new HashMap<String, RateText>() {
        {
            put("en", new RateText("Rate Us", "If you like this APP, please give us 5 stars in the market, thank you for your support！", "Later", "OK"));
            put("zhcn", new RateText("给我们评分", "如果您喜欢这个应用，请在市场上给我们评5颗星，感谢您对我们的支持！", "下次吧", "好的"));
            put("zh", new RateText("給我們評分", "如果您喜歡這個應用，請在市場上給我們評5顆星，感謝您對我們的支持！", "下次吧", "好的"));
            put("ru", new RateText("оцените нас", "если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！", "отмена", "ок"));
            put("uk", new RateText("оцените нас", "если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！", "отмена", "ок"));
            put("tr", new RateText("Oyla", "Bu uygulamayı beğendiyseniz, uygulama sayfasından 5 yıldız veriniz lütfen, desteğiniz için teşekkürler!", "Hayır", "Şimdi oyla"));
            put("fr", new RateText("Évaluer cette application", "Évaluez cette application: aimez notre appli? Merci de nous soutenir avec vos vote (5 étoiles svp).", "Non, merci", "évaluer"));
            put("ja", new RateText("評価してください", "このアプリがお好きな方々は、五つ星の評価をお付けして下さい。誠にありがとうございます。", "評価しない", "評価する"));
            put("es", new RateText("Evalúanos", "Si te gusta esta aplicación, por favor dános 5 estrellas en el mercado, gracias por su aporte!", "No, Gracias", "Evaluar"));
            put("de", new RateText("Stimmen Sie für uns ab", "Wenn Ihnen diese App gefällt, geben Sie uns 5 Sterne in unserem Markt. Danke für Ihre Unterstützung!", "Später", "Jetzt"));
            put("ko", new RateText("우리에게 별점", "만약 이 응용을 좋아하면 우리에게 5성 평가주세요. 당신의 성원에 감사합니다！", "다음에", "그래"));
            put("th", new RateText("โปรดช่วยประเมินผลให้เราด้วย", "ถ้าคุณชอบ แอพพลิเค นี้ โปรดให้ระดับ 5 ดาวในตลาดด้วย ขอบคุณที่ช่วยสนับสนุน", "ในภายหลัง", "ตกลง"));
            put("pt", new RateText("Dê-nos escores", "Se você gostar deste aplicativo,  por favor, dê-nos cinco estrelas no mercado, obrigado por seu  colaboração", "Na próxima vez", "Ok"));
        }
    };

    public static String getCountry(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    public static SharedPreferences getPreferences(Context context) {
        // The "clickscore" value in this file decides whether the dialog appears at all.
        return context.getSharedPreferences("MbappSmartSystem", Context.MODE_PRIVATE);
    }

    public static void openStore(Context context) {
        ActionHelper.openMarket(context, context.getPackageName());
    }

    public static void showOnExit(Context context, RateCallback onActionListener) {
        showDialog(context, true, onActionListener);
    }

    private static void showDialog(final Context context, final boolean isForced, final RateCallback callback) {

        // A missing preference reads as off, so a fresh install shows the dialog.
        if (!getPreferences(context).getString("clickscore", "off").equals("off")) {
            if (callback != null) {
                callback.onAlreadyRated();
            }
            return;
        }
        final Dialog dialog = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_us, null);
        Button confirmButton = view.findViewById(R.id.btn_confirm);
        ImageView closeBtn = view.findViewById(R.id.btn_close);
        // Lookup tries language plus country, then language alone, then en; fr with FR tries frfr,
        // then finds fr, and zh with TW misses zhtw and finds zh.
        String key = getLanguage(context).toLowerCase() + getCountry(context).toLowerCase();
        if (!texts.containsKey(key)) {
            key = getLanguage(context).toLowerCase();
        }
        if (!texts.containsKey(key)) {
            key = "en";
        }
        ((TextView) view.findViewById(R.id.dialog_title)).setText(texts.get(key).title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(texts.get(key).message);
        // Only the title, message and confirm label come from the table; the close control is an
        // image.
        confirmButton.setText(texts.get(key).buttonText);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {//click OK
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before the store opens; from
                // then on every call takes the onAlreadyRated path.
                getPreferences(context).edit().putString("clickscore", "on").commit();
                openStore(context);
                dialog.dismiss();
                if (callback != null) {
                    callback.onConfirmed();
                }
            }
        });
        // Window features must be requested before setContentView, which follows below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Swallows the search key; other keys fall through, and setCancelable(false) keeps
                // back from dismissing.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public static void show(Context context, RateCallback onActionListener) {

        showDialog(context, false, onActionListener);
    }

    /**
     * At most one method fires per showDialog call: onAlreadyRated when skipped, or onClosed or
     * onConfirmed from the controls.
     */
    public interface RateCallback {
        void onAlreadyRated();

        void onClosed();

        void onConfirmed();
    }
}
