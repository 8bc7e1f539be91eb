/*
 * Foreground service that draws a full-screen overlay which touches pass through. Every 80 ms it
 * spawns a pair of circle images that sway, fall, scale up and fade, forming a particle stream
 * whose look depends on speed. Each GPS fix sets the static speed from the fix speed times
 * AlwaysOnTopActivity.speedAmplifier. When the activity's checkbox is ticked, bearing changes
 * between fixes push the static azi pivot sideways for about 1.5 s. The activity's buttons write
 * the same static fields and each spawn tick reads them, so the latest writer wins. The service
 * reads the activity's static checkBox, textView5 and display, so the activity's onCreate must run
 * first.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class TopService extends Service {
    public WindowManager.LayoutParams mParams;
    public WindowManager mWindowManager;
    public static FrameLayout Fl;
    /**
     * Static so the activity can cancel a spawn timer left from an earlier run. onCreate also
     * cancels any previous one before making a new one.
     */
    public static CountDownTimer cTimer1;
    /**
     * At most one turn timer runs at a time, because each new turn cancels the previous timer
     * before replacing it.
     */
    static CountDownTimer timerAngularX;
    public static final int Permission_Request = 211;
    /**
     * Ranges from 20 to 200 through both the GPS path and the buttons. The lower bound matters
     * because the start scale divides by it.
     */
    public static int speed = 20;
    /**
     * Horizontal pivot fraction for each new layer's scale animation. A value of 0.5 scales from
     * the centre; larger values move the pivot right.
     */
    public static float azi = 0.5f;
    LocationListener locationListener;

/**
 * Holds up to the last three bearings of the fix, stored as strings rounded to whole degrees. Only
 * the last two are compared.
 */
ArrayList<String> bearings = new ArrayList<>();


    /**
     * Root view added to the window. Fl sits inside it and holds one layer per spawn tick.
     */
    public static FrameLayout realFl;



    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs the service in the foreground with an empty notification.
        startForeground(1, new Notification());

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                // Converts the fix speed to a visual speed, for example 5 m/s × 2 + 20 = 30, then
                // caps it at 200.
                speed = (int) (location.getSpeed()* AlwaysOnTopActivity.speedAmplifier) +20;
                if(speed > 200){
                    speed = 200;
                }

                    // Tilt the scaling pivot while the bearing changes between fixes
                    if (AlwaysOnTopActivity.checkBox.isChecked()) {
                        bearings.add(String.format("%.0f",location.getBearing() ));
                        // Trims the window to three entries so that the list cannot grow without
                        // bound.
                        if (bearings.size() > 3) {
                            bearings.remove(0);
                        }
                        // Needs two bearings and a speed above 0.25 m/s, so bearing jitter while
                        // nearly stationary is ignored.
                        if (bearings.size() > 1 && location.getSpeed() * 4 > 1) {
                            // Bearing change from the previous fix to this one, in degrees.
                            float angularC = Float.valueOf(bearings.get(bearings.size() - 1)) - Float.valueOf(bearings.get(bearings.size() - 2));
                            // Wraps across north. For example, 350 followed by 10 gives −340,
                            // which becomes +20. The ±210 limits leave changes between 180 and 210
                            // unwrapped.
                            if (angularC > 210f) {
                                angularC = angularC - 360f;
                            }
                            if (angularC < -210f) {
                                angularC = angularC + 360f;
                            }


                            // A clockwise change of 8 to 75 degrees starts a 1500 ms timer that
                            // adds 0.1 to azi every 200 ms and then resets azi to 0.5. Smaller or
                            // larger changes leave azi alone.
                            if (angularC > 8f && angularC < 75f) {
                                if (timerAngularX != null) timerAngularX.cancel();
                                timerAngularX = new CountDownTimer(1500, 200) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        azi += 0.1f;
                                    }

                                    @Override
                                    public void onFinish() {
                                        azi = 0.5f;
                                    }
                                };
                                timerAngularX.start();
                            }
                            // The counter-clockwise mirror case: it subtracts 0.1 per tick and
                            // also resets azi to 0.5 when it finishes.
                            if (angularC < -8f && angularC > -75f) {
                                if (timerAngularX != null) timerAngularX.cancel();
                                timerAngularX = new CountDownTimer(1500, 200) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        azi -= 0.1f;
                                    }

                                    @Override
                                    public void onFinish() {
                                        azi = 0.5f;
                                    }
                                };
                                timerAngularX.start();
                            }

                        }


                    }

                }




            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            public void onProviderEnabled(String provider) {
                // Reports the GPS provider state on the activity's status text.
                AlwaysOnTopActivity.textView5.setText("ON");
            }


            public void onProviderDisabled(String provider) {

                AlwaysOnTopActivity.textView5.setText("OFF");

            }
        };
        // A minimum time and distance of 0 requests every GPS fix the provider delivers.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, locationListener);


        // Full-screen TYPE_PHONE overlay that is neither focusable nor touchable, so input goes to
        // whatever is underneath. The translucent format lets the particles blend over it.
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
        realFl = new FrameLayout(this);
        realFl.addView(Fl);


        mWindowManager.addView(realFl, mParams);
        if(cTimer1 != null)
            cTimer1.cancel();


        // Each tick builds one layer Fl0 holding two circles and animates both the circles and the
        // layer. Listeners remove them afterwards. The spawn stops after about 100000000 ms
        // (roughly 27.8 hours) because onFinish does nothing.
        cTimer1 = new CountDownTimer(100000000, 80)
        {
            public void onTick(long millisUntilFinished) {

                // The absolute difference of two uniform randoms lies in [0, 1) and leans towards
                // 0, so small, short-falling particles are more common. It drives the size, the
                // sway and the fall distance.
                float randomOne = (float) Math.random();
                float randomTwo = (float) Math.random();

                float absoluteKeyVal;
                if (randomOne < randomTwo) {
                    absoluteKeyVal = randomTwo - randomOne;
                } else {
                    absoluteKeyVal = randomOne - randomTwo;
                }

                ImageView imView = new ImageView(TopService.this.getApplicationContext());
                imView.setImageResource(R.drawable.circle3);
                ImageView imView2 = new ImageView(TopService.this.getApplicationContext());
                imView2.setImageResource(R.drawable.circle3);
                FrameLayout Fl0 = new FrameLayout(TopService.this.getApplicationContext());
                // The side length in pixels ranges from 10 to 59. For example, a value of 0.4
                // gives 100 × 0.4 / 2 + 10 = 30 px.
                ViewGroup.LayoutParams params_ImageRandom = new ViewGroup.LayoutParams((int) (100 * absoluteKeyVal / 2) + 10, (int) (100 * absoluteKeyVal / 2) + 10);
                imView.setLayoutParams(params_ImageRandom);
                imView2.setLayoutParams(params_ImageRandom);


                FrameLayout.LayoutParams params_Fl0 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );


                // Start positions are kept within the first 90% of the display width and height.
                imView.setX((float) Math.random() * AlwaysOnTopActivity.display.getWidth() * 0.9f);
                imView.setY((float) Math.random() * AlwaysOnTopActivity.display.getHeight() * 0.9f);
                imView2.setX((float) Math.random() * AlwaysOnTopActivity.display.getWidth() * 0.9f);
                imView2.setY((float) Math.random() * AlwaysOnTopActivity.display.getHeight() * 0.9f);

                // Sway as a fraction of the parent width. For example, speed 20 and a value of 0.5
                // give (0.2 − 0.02) × 0.5 = 0.09, and speed 200 gives 0, so faster travel sways
                // less.
                float swayWidth = (0.2f - speed / 1000f) * absoluteKeyVal;
                // X축 이동 방식
                Animation animSnow = new TranslateAnimation(//
                        Animation.RELATIVE_TO_PARENT, 0, // X축 시작위치
                        Animation.RELATIVE_TO_PARENT, swayWidth, // X축 종료 위치
                        Animation.RELATIVE_TO_PARENT, 0, // Y축 시작 위치
                        Animation.RELATIVE_TO_PARENT, 0);// Y축 종료 위치
                animSnow.setDuration(500); // Animation 동작시간 설정
                animSnow.setRepeatMode(Animation.REVERSE);//반복설정
                // REVERSE with four repeats gives five 500 ms passes, one and a half full swings
                // that end displaced, over 2500 ms.
                animSnow.setRepeatCount(4);//5번 좌우로 움직이게 설정

                // Mirror of animSnow that starts displaced and moves back, so the second circle
                // sways opposite to the first.
                Animation animSnow2 = new TranslateAnimation(//
                        Animation.RELATIVE_TO_PARENT, swayWidth, // X축 시작위치
                        Animation.RELATIVE_TO_PARENT, 0, // X축 종료 위치
                        Animation.RELATIVE_TO_PARENT, 0, // Y축 시작 위치
                        Animation.RELATIVE_TO_PARENT, 0);// Y축 종료 위치
                animSnow2.setDuration(500); // Animation 동작시간 설정
                animSnow2.setRepeatMode(Animation.REVERSE);//반복설정
                animSnow2.setRepeatCount(4);//5번 좌우로 움직이게 설정

                // Y축 이동 방식//
                Animation animSnowDown = new TranslateAnimation(//
                        Animation.RELATIVE_TO_PARENT, 0, // X축 시작위치
                        Animation.RELATIVE_TO_PARENT, 0, // X축 종료 위치
                        Animation.RELATIVE_TO_PARENT, 0, // Y축 시작 위치
                        Animation.RELATIVE_TO_PARENT, 1*absoluteKeyVal+0.4f- speed / 200f);// Y축 종료 위치

                // The fall distance as a fraction of parent height is value + 0.4 − speed/200. For
                // example, 0.3 at speed 20 gives 0.6, while at speed 200 it is value − 0.6, which
                // is negative, so the circles drift up instead.
                animSnowDown.setDuration(3000); // Animation 동작시간 설정

                // AnimationSet 생성
                AnimationSet animSetSnow = new AnimationSet(true);
                // Each circle combines its own sideways sway with the shared vertical fall into
                // one set.
                animSetSnow.addAnimation(animSnow); // animSet에 animSnow을 추가
                animSetSnow.addAnimation(animSnowDown); // animSet에 animSnowDown을 추가

                AnimationSet animSetSnow2 = new AnimationSet(true);
                animSetSnow2.addAnimation(animSnow2); // animSet에 animSnow2을 추가
                animSetSnow2.addAnimation(animSnowDown); // animSet에 animSnowDown을 추가


                imView.startAnimation(animSetSnow);
                imView2.startAnimation(animSetSnow2);

                Fl0.setLayoutParams(params_Fl0);
                Fl0.addView(imView);
                Fl0.addView(imView2);
                // At the base speed of 20, which means no GPS speed, the layer is drawn at half
                // opacity.
                if (speed < 21) {
                    Fl0.setAlpha(0.5f);
                }


                // Scale grows from 20/speed to speed/10. Speed 20 gives 1.0 to 2.0, and speed 200
                // gives 0.1 to 20, so faster travel gives a stronger zoom. The pivot x is azi as
                // it stands at spawn time.
                float startScale = (20f / speed);
                float endScale = speed / 10f;
                Animation animSD = new ScaleAnimation(
                        startScale,  //시작적용 X폭
                        endScale,  //최종적용 X폭
                        startScale,  //Y폭
                        endScale,  //Y폭
                        Animation.RELATIVE_TO_SELF, azi,    //중심축 기준
                        Animation.RELATIVE_TO_SELF, 0.5f);    //Y축 기준


                animSD.setInterpolator(new AccelerateInterpolator(1.2f));

                animSD.setDuration(3000);

                // When the 3000 ms zoom ends, the two circles are removed from their layer; the
                // empty layer waits for the fade.
                animSD.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        Fl0.removeView(imView);
                        Fl0.removeView(imView2);//가상 lay에서 일을 다 했으니 뺀다.
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationStart(Animation arg0) {
                    }
                });

                // Speed 20 gives 8200 ms and speed 200 gives 1000 ms, so at low speed the fade
                // outlasts the 3000 ms zoom.
                int fadeDuration = 9000- speed * 40;

                Animation animAL = new AlphaAnimation(1.0f, 0.0f); //투명도
                animAL.setDuration(fadeDuration);//전환 시간 설정


                // Not shared, so animSD keeps its accelerate interpolator.
                AnimationSet animSet1 = new AnimationSet(false);
                // Zoom and fade run together on the whole layer, so both circles share the pivot
                // and timing.
                animSet1.addAnimation(animSD);
                animSet1.addAnimation(animAL);


                Fl0.startAnimation(animSet1);//가상 lay에서 Fl0가 일을 함
                // The layer is added to Fl only after its animation has been set up.
                Fl.addView(Fl0);  //가상lay에 Fl0를 그려넣는다.



                // Removing each layer when its fade ends keeps the count bounded. At an 80 ms
                // spawn interval and an 8200 ms fade, about 102 layers are alive at once.
                animAL.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        Fl.removeView(Fl0);//가상 lay에서 일을 다 했으니 뺀다.
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationStart(Animation arg0) {
                    }
                });
            }
            public void onFinish() {
            }
        };

            cTimer1.start();



    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the overlay root only when the window manager and the static Fl are set, then
        // stops GPS updates and the spawn timer.
        if (mWindowManager != null && Fl != null) {
            mWindowManager.removeView(realFl);
        }
        // GPS and the spawn timer stop with the window.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        cTimer1.cancel();


    }
}
