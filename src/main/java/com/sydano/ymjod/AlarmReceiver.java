/*
 * Builds and posts a notification each time this alarm broadcast arrives. The notification shows
 * one randomly chosen relaxation reminder, and tapping it opens InfoActivity with its parent
 * activity beneath it on the back stack. onReceive assembles the back stack and PendingIntent,
 * asks generateNotificationMessage for the text, and hands the built notification to
 * NotificationManager. Nothing is kept between broadcasts. The id passed to notify is a random
 * integer from 0 to 9999, so two notifications replace each other only if the same id happens to
 * come up twice.
 */
package com.sydano.ymjod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;

// Dit is de OnAlarm event handler
// Op basis van hetgeen hierbinnen wordt uitgevoerd wordt de push notificatie gemaakt
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Runs for every delivered broadcast. The incoming intent's contents are never read, so any
     * intent routed here produces the same kind of notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Dit zetten we naar de klasse InfoActivity
        Intent resultIntent = new Intent(context, InfoActivity.class);
        // Wanneer er op de notificatie wordt geklikt, komt men op die InfoActivity een niveau dieper dan de MainActivity
        // Om het navigeren naar de MainActivity hierbij te bereiken, gebruiken we de klasse TaskStackBuilder
        // en voegen we via addParentStack de ouder van InfoActivity uit het manifest (MainActivity) toe en InfoActivity via addNextIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack looks up the parent declared for InfoActivity in the manifest. It is
        // called before addNextIntent so that the parent sits beneath InfoActivity in the stack
        // that the PendingIntent will launch.
        stackBuilder.addParentStack(InfoActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Dit is het daadwerkelijke intent dat we later instellen, namelijk 'resultPendingIntent'
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Hierna maken we het echte notificatie Builder-object aan
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Een willekeurige tekst voor de notificatie
        String notificationText = generateNotificationMessage();

        // De vorm van de notificatie (titel, tekst, icoon, klikken) wordt bepaald
        Notification notification = builder.setContentTitle("Tijd om te ontspannen")
                .setContentText(notificationText)
                .setTicker(notificationText)
                .setSmallIcon(R.mipmap.icon)
                .setContentIntent(resultPendingIntent)
                .build();

        // Tenslotte maken we de notificatie met behulp van NotificationManager-object
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Een willekeurig id, zodat een nieuwe notificatie een eerdere niet vervangt
        nManager.notify((int) (Math.random() * 10000), notification);
    }


    // Kiest willekeurig een van de notificatieteksten
    private String generateNotificationMessage() {
        // The list is rebuilt on every call, so adding or removing a text here changes the pool
        // without any change to the picking logic below.
        List<String> notificationTexts = new ArrayList<String>();
        notificationTexts.add("Toe aan wat rust? Doe weer eens een oefening!");
        notificationTexts.add("Neem je wel genoeg tijd voor jezelf?");
        notificationTexts.add("Ga eens na hoe je je voelt. Vandaag weer eens een meditatie?");
        notificationTexts.add("Veel drukte in je hoofd? Doe eens de Groet aan de Maan!");
        notificationTexts.add("Hoe voelen je schouders en nek? Maak ze los met de schouder- en nekoefeningen!");
        notificationTexts.add("Heb je een rustige ademhaling? Doe anders eens 'Adem en Ontspanning'!");
        notificationTexts.add("Teveel gedachten in je hoofd? Doe eens de Strandmeditatie!");
        notificationTexts.add("Wil je wat afstand? Doe eens de oefening 'Ruimte voor jezelf'!");
        notificationTexts.add("Neem even een pauze voor een oefening, dan kun je er weer tegenaan!");

        // Math.random() gives a value in [0, 1), so multiplying by the size and truncating gives
        // an index from 0 to size-1. With the nine texts, a random 0.95 gives 8.55, which
        // truncates to 8, the last text.
        return notificationTexts.get((int) (Math.random()*notificationTexts.size()));
    }

}
