/*
 * Foreground service that draws a full-screen overlay which touches pass through. Every 650 ms it
 * adds a large rectangle image at the centre that grows from nothing to full size and is removed
 * when the growth ends. GPS fixes update the static speedKMH, which picks the image's opacity in
 * steps of 0.05. Together with the activity's speedAmplifier, speedKMH also shortens the growth
 * time, so faster travel gives stronger, quicker rectangles. The activity's buttons write speedKMH
 * too, and the provider callbacks write to the activity's static textView5. onDestroy removes the
 * window and stops GPS updates and the timer.
 */
package com.nortatia.chaeyoung.tbsm2;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TopServiceLight extends Service {
    public WindowManager.LayoutParams mParams ;
    public WindowManager mWindowManager;
    public static FrameLayout Fl ;

    /**
     * Static so the activity can cancel a rectangle timer left over from an earlier start.
     */
    public static CountDownTimer timer = null;
    /**
     * Speed in whole km/h. The GPS path and the decrement button keep it at 0 or above.
     */
    public static int speedKMH = 0;
    LocationListener locationListener;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        startForeground(1, new Notification());

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {
            public void onLocationChanged(android.location.Location location) {

                // Converts m/s to km/h and truncates, so 5 m/s gives 18.
                speedKMH = (int)(location.getSpeed()*3.6);

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            public void onProviderEnabled(String provider) {
                AlwaysOnTopActivity.textView5.setText("ON");
            }


            public void onProviderDisabled(String provider){
                AlwaysOnTopActivity.textView5.setText("OFF");

            }
        };





        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // Full-screen TYPE_PHONE overlay that is not focusable or touchable, so input reaches the
        // apps underneath.
        mParams = new WindowManager.LayoutParams(

                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,

                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        Fl = new FrameLayout(this);

        mWindowManager.addView(Fl, mParams);



        timer =new CountDownTimer(1000000, 650) {
            public void onTick(long millisUntilFinished) {

                final ImageView imView = new ImageView(TopServiceLight.this.getApplicationContext());
                // A fixed 10000 × 10000 px square centred in Fl, scaled about its own centre
                // below.
                FrameLayout.LayoutParams params_imView = new FrameLayout.LayoutParams(
                        10000,
                        10000
                );
                params_imView.gravity = Gravity.CENTER;
                imView.setLayoutParams(params_imView);

                imView.setImageResource(R.drawable.rect4);
                // Opacity rises by 0.05 per speed band, from 0 at standstill up to 0.55 between 90
                // and 999 km/h. A value of 1000 or more matches no band and keeps the view's
                // default opacity.
                if(speedKMH==0){
                    imView.setAlpha(0.0f);
                }
                if(speedKMH>0 && speedKMH<5){
                    imView.setAlpha(0.05f);
                }

                if(speedKMH>=5 && speedKMH<10){
                    imView.setAlpha(0.1f);
                }

                if(speedKMH>=10 && speedKMH<20){
                    imView.setAlpha(0.15f);
                }

                if(speedKMH>=20 && speedKMH<30){
                    imView.setAlpha(0.2f);
                }

                if(speedKMH>=30 && speedKMH<40){
                    imView.setAlpha(0.25f);
                }

                if(speedKMH>=40 && speedKMH<50){
                    imView.setAlpha(0.3f);
                }

                if(speedKMH>=50 && speedKMH<60){
                    imView.setAlpha(0.35f);
                }

                if(speedKMH>=60 && speedKMH<70){
                    imView.setAlpha(0.4f);
                }
                if(speedKMH>=70 && speedKMH<80){
                    imView.setAlpha(0.45f);
                }

                if(speedKMH>=80 && speedKMH<90){
                    imView.setAlpha(0.5f);
                }

                if(speedKMH>=90 && speedKMH<1000){
                    imView.setAlpha(0.55f);
                }


                // Grows from zero size to full size about the view's centre, with acceleration, so
                // each rectangle expands slowly and then rushes outward.
                Animation anim = new ScaleAnimation(
                        0f,  //시작적용 X폭
                        1.0f,  //최종적용 X폭
                        0f,  //Y폭
                        1.0f,  //Y폭
                        Animation.RELATIVE_TO_SELF, 0.5f,    //중심축 기준
                        Animation.RELATIVE_TO_SELF, 0.5f);


                anim.setInterpolator(new AccelerateInterpolator());

                // For example, 36 km/h with amplifier 2 gives 10000 − 3240 − 200 = 6560 ms. The
                // result never drops below 800 ms.
                long actTime = 10000-speedKMH*90-AlwaysOnTopActivity.speedAmplifier*100;//애니와 화면전환시간 설정
                if(actTime<=800){actTime = 800;}

                anim.setDuration(actTime);//전환 시간 설정

                imView.startAnimation(anim);

                // Removing the rectangle when its growth ends bounds the count. A 6560 ms growth
                // at a 650 ms spawn interval leaves about 10 on screen.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        Fl.removeView(imView);

                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationStart(Animation arg0) {
                    }
                });
                Fl.addView(imView);
            }

            // Restarts after each 1000000 ms span, so spawning continues until onDestroy cancels
            // the timer.
            public void onFinish() {
                timer.start();
            }
        };

        timer.start();
    }




    @Override
    public void onDestroy() {
        // Removes the window first, then stops GPS updates and the timer, and calls super last.
        if(mWindowManager != null && Fl != null){
            mWindowManager.removeView(Fl);
        }
        // GPS and the rectangle timer stop with the window.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        timer.cancel();
        super.onDestroy();
    }






}
