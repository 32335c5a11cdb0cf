package com.garsavel.youer.activity;

import android.app.Activity;

/**
 * 列表界面的基类
 */
public class BaseActivity extends Activity {
}
