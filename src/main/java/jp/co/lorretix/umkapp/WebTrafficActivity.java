package jp.co.lorretix.umkapp;

/**
 * 交通情報のページ。防災情報のページと同じ画面（クローズボタンなし、ズーム禁止）。
 */
public class WebTrafficActivity extends WebBousaiActivity {
}
