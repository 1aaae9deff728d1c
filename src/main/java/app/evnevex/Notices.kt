package app.evnevex

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import org.json.JSONArray

/**
 * Запланированные объявления. Хранятся локально и ставятся в AlarmManager,
 * поэтому уведомление доходит даже при закрытом приложении.
 * Каждый вызов schedule полностью заменяет прежнее расписание.
 */
object Notices {
    const val CHANNEL = "account"
    private const val ACTION_SHOW = "app.evnevex.NOTICE"
    private const val PREFS = "notices"

    /** Принимает полный список объявлений; отменяет старые и планирует будущие. */
    fun schedule(ctx: Context, json: String) {
        // Unparsable JSON counts as an empty list: every old alarm is cancelled and nothing new is
        // scheduled.
        val arr = try {
            JSONArray(json)
        } catch (e: Throwable) {
            JSONArray()
        }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Снимаем прежнее расписание, чтобы не плодить дубли.
        for (old in prefs.getStringSet("ids", emptySet()).orEmpty()) {
            // PendingIntent matching ignores extras, so empty title and body still find the alarm
            // by id hash and action.
            am.cancel(pending(ctx, old, "", ""))
        }
        val keep = mutableSetOf<String>()
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            // Ids are cut to 32 chars. Ids that differ only later, or share a hashCode, share one
            // PendingIntent, and the last one's extras win.
            val id = n.optString("id").take(32)
            val at = n.optLong("at")
            // "at" is epoch milliseconds. A missing value reads as 0 and is skipped like a past
            // one.
            if (id.isEmpty() || at <= now) continue // прошедшие пропускаем
            val title = n.optString("title").take(120)
            val body = n.optString("body").take(300)
            // Fires during Doze, but the time is not exact.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                at,
                pending(ctx, id, title, body)
            )
            keep.add(id)
        }
        // The full JSON is stored, not just future entries. restore() parses it again and drops
        // whatever has passed by then.
        prefs.edit().putString("json", json).putStringSet("ids", keep).apply()
    }

    /** Заново планирует сохранённый список объявлений. */
    fun restore(ctx: Context) {
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("json", null) ?: return
        schedule(ctx, json)
    }

    private fun pending(ctx: Context, id: String, title: String, body: String): PendingIntent {
        val i = Intent(ctx, NoticeReceiver::class.java)
            .setAction(ACTION_SHOW)
            .putExtra("id", id)
            .putExtra("title", title)
            .putExtra("body", body)
        return PendingIntent.getBroadcast(
            ctx,
            id.hashCode(),
            i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Показывает объявление; номер уведомления выводится из id, так что повтор заменяет прежнее. */
    fun show(ctx: Context, id: String, title: String, body: String) {
        if (title.isBlank()) return
        // All notices share request code 3 and open the same subscription URI.
        val open = PendingIntent.getActivity(
            ctx,
            3,
            Intent(Intent.ACTION_VIEW, Uri.parse("evnevex://open/subscription"), ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        try {
            // The id is the low 16 bits of the hash plus 100, so 100..65635, never the VPN's 7. A
            // hash of 0x12345 gives 0x2345 + 100 = 9129.
            ctx.getSystemService(NotificationManager::class.java)
                .notify((id.hashCode() and 0xffff) + 100, n)
        } catch (e: Throwable) {
            // ошибки показа тихо пропускаем.
        }
    }
}
