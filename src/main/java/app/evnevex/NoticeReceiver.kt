package app.evnevex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Срабатывание запланированного объявления — показываем уведомление. */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Missing extras become empty strings. show() ignores a blank title, so an extra-less
        // intent shows nothing.
        val id = intent.getStringExtra("id").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
        val body = intent.getStringExtra("body").orEmpty()
        Notices.show(ctx, id, title, body)
    }
}
