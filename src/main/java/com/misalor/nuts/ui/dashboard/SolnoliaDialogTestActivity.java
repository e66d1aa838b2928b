package com.misalor.nuts.ui.dashboard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.dialog.SolnoLiaDialogAdapterData;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;

/**
 * Screen with one button per SolnoLiaDialog type, each showing a sample dialog built from fixed
 * strings and resources.
 */
public class SolnoliaDialogTestActivity extends LocaleChangableActivity {

	Button btn0;
	public void Dialerlog_1line_Btn(){

		ArrayList<SolnoLiaDialogAdapterData> adapterData = new ArrayList<>();
		SolnoLiaDialog.Builder builder;

		// Seven identical rows so the list is long enough to show scrolling.
		for(int i = 0 ; i< 7 ; i++){
			// Rows with an icon and no second line, for the one-line layout.
			adapterData.add(new SolnoLiaDialogAdapterData(R.drawable.img_popup_list_dot,"Text Detial ",null,0 ));
		}

		builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder
			.setType("list")
			.setAdapterListItem(adapterData,null)
			.setTitle("제목")
			.setPositiveButton(R.string.CP_CONFIRM_W,(DialogInterface dialog, int id) -> {
		});
		builder.make().show();
	}
	Button btn1;

	public void Dialerlog_2line_Btn(){
		ArrayList<SolnoLiaDialogAdapterData> adapterData = new ArrayList<>();
		SolnoLiaDialog.Builder builder;

		for(int i = 0 ; i< 7 ; i++){
			// No icon but a second line, for the two-line layout.
			adapterData.add(new SolnoLiaDialogAdapterData(null,"Text Detial ","title subitem",0 ));
		}

		builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder
			.setType("list")
			.setAdapterListItem(adapterData,null)
			.setTitle("제목")
			.setPositiveButton(R.string.CP_CONFIRM_W,(DialogInterface dialog, int id) -> {
		});
		builder.make().show();
	}

	Button btn10;
	public void Dialerlog_Spinner() {

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);

		// Spinner with only a message and no buttons, so it stays up until dismissed by other
		// means.
		builder.setType("spnner_onlymsg").setMessage("Working...");

		builder.make().show();
	}
	public void Dialerlog_Spinner_btn() {

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);

		builder.setType("spnner")
			.setMessage("Working...")
			.setNegativeButton(R.string.CP_CANCEL_W,(DialogInterface dialog, int id) -> {});

		builder.make().show();
	}
	Button btn11;
	public void Dialerlog_ProgressBar_btn()  {

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("progress")
			.setTitle("Working...")
			.setNegativeButton(R.string.CP_CANCEL_W,(DialogInterface dialog, int id) -> {});

		builder.make().show();

	}
	Button btn12;
	public void Dialerlog_ProgressBar()  {

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);

		builder.setType("progress")
			.setNegativeButton(R.string.CP_CANCEL_W,(DialogInterface dialog, int id) -> {});
		builder.make().show();
	}

	Button btn2;
	public void Dialerlog_notitle_message_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);

		builder.setType("common_notitle");
		builder.setMessage(
			String.format(
				getResources().getString(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S))
		);
		builder.setPositiveButton(
			String.format(getResources().getString(R.string.CP_CONFIRM_W)),
			(DialogInterface dialog, int id) -> dialog.dismiss()
		);
		builder.setNegativeButton(
			String.format(getResources().getString(R.string.CP_CANCEL_W)),
			(DialogInterface dialog, int id) -> dialog.dismiss()
		);
		// This and other create/show paths call create() then show() on the builder, while most
		// cases use make().show(); both paths are exercised here.
		builder.create();
		builder.show();

	}
	Button btn13;


	public void DiallogStarringBtn(){
		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("starring")
				.setBodyImage(R.drawable.rating_img_popup_star)
				.setMessage(R.string.CP_UX30_REVIEW_SUGGESTION_MSG)
				.setNegativeButton(R.string.CP_TERM_LATER_W, (dialog, id) -> {

				})
				.setPositiveButton(R.string.CP_UX30_REVIEW_SUGGESTION_GO, (dialog, id) -> {

				});
		builder.make().show();
	}

	Button btn3;
	public void Dialerlog_title_message_checkboxlink_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("linkcheckbox")
			.setNoticeLink("링크제목","http://news.naver.com/")
			.setTitle("제목")
			.setMessage(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S)
			.setPositiveButton(R.string.CP_CONFIRM_W,(DialogInterface dialog, int id) -> {
			// The checkbox state is read from the builder at click time, after the user has had
			// the chance to toggle it.
			showCheckBoxLinkStatus(builder,dialog,id);
		});

		builder.make().show();
	}
	private void showCheckBoxLinkStatus(SolnoLiaDialog.Builder builder, DialogInterface dialog,
		int id) {
		// Toast only when the box is checked; an unchecked box gives no feedback.
		if(builder.getCheckBoxStatus()) Toast.makeText(this," CheckBoxStatus() ",Toast.LENGTH_LONG).show();
	}

	Button btn4;
	public void Dialerlog_title_message_link_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("link")
			.setNoticeLink("링크제목","http://news.naver.com/")
			.setTitle("제목")
			.setMessage(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S)
			.setPositiveButton(R.string.CP_CONFIRM_W,(DialogInterface dialog, int id) -> {
		});
		builder.make().show();
	}
	Button btn5;
	public void Dialerlog_title_message_checkbox_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder
			.setType("checkbox")
			.setTitle("제목")
			.setMessage(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S)
			.setPositiveButton(
				R.string.CP_CONFIRM_W,
				(DialogInterface dialog, int id) -> {
					// The builder is captured by the lambda so the callback can query the checkbox
					// it configured.
					showCheckBoxStatusOnPositive(builder,dialog,id);
		});

		builder.make().show();
	}
	private void showCheckBoxStatusOnPositive(SolnoLiaDialog.Builder builder, DialogInterface dialog,
		int id) {
		if(builder.getCheckBoxStatus()) Toast.makeText(this," CheckBoxStatus() ",Toast.LENGTH_LONG).show();
	}

	Button btn6;
	public void Dialerlog_title_message_image_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("image")
			.setBodyImage(R.drawable.home_img_welcome)
			.setTitle("제목")
			.setMessage("이것은 이미지 이다")
			.setPositiveButton(
				R.string.CP_CONFIRM_W,
				(DialogInterface dialog, int id) -> {
				});
					builder.make().show();
	}
	Button btn7;
	public void Dialerlog_title_message_image_check_Btn(){

		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);

		builder.setType("imagecheckbox")
			.setBodyImage(R.drawable.home_img_welcome_logo)
			.setTitle("제목:별점에 쓸수있음")
			.setMessage(R.string.CP_PROD_USER_MANAGE_TITLE_S)
			.setNegativeButton(R.string.CP_CANCEL_W,
				(DialogInterface dialog, int id) -> {
					// The checkbox state is reported on cancel too, so either button shows the
					// current value.
					showImageCheckBoxStatusOnNegative(builder,dialog,id);

				}
			)
			.setPositiveButton(
				R.string.CP_CONFIRM_W,
				(DialogInterface dialog, int id) -> {
					showImageCheckBoxStatusOnPositive(builder,dialog,id);
				});
		builder.make().show();
	}

	private void showImageCheckBoxStatusOnPositive(SolnoLiaDialog.Builder builder, DialogInterface dialog,
		int id) {
		if(builder.getCheckBoxStatus()) Toast.makeText(this," CheckBoxStatus() ",Toast.LENGTH_LONG).show();
	}

	private void showImageCheckBoxStatusOnNegative(SolnoLiaDialog.Builder builder, DialogInterface dialog,
		int id) {
		if(builder.getCheckBoxStatus()) Toast.makeText(this," CheckBoxStatus() ",Toast.LENGTH_LONG).show();
	}

	Button btn8;
	public void Dialerlog_title_message_edit_Btn(){


		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		// The EditText is created here and handed to the dialog so the positive callback can read
		// what was typed.
		final EditText editText = new EditText(this);
		editText.setText(
			String.format(getResources().getString(R.string.CP_SETTING_MY_PROFILE_NAME_EDIT_S))
		);


		builder.setType("edit");
		builder.setTitle(
			String.format(getResources().getString(R.string.CP_UX30_APP_NAME))
		);

		builder.setIcon(R.drawable.ic_popup_error);
		// The EditText is handed to the dialog as its custom view, so its content is what the
		// positive button reads.
		builder.setView(editText);
		builder.setPositiveButton(String.format(getResources().getString(R.string.CP_CONFIRM_W)),
			(DialogInterface dialog, int id) ->  showEditTextAndDismiss(editText,dialog,id)
		);

		builder.setNegativeButton(String.format(getResources().getString(R.string.CP_CANCEL_W)),
			(DialogInterface dialog, int id) ->{ dialog.dismiss();}
		);
		builder.create();
		builder.show();

	}
	Button btn9;
	public void Dialerlog_title_message_Btn(){


		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("common");
		builder.setTitle("제목");
		builder.setMessage(
			String.format(
				getResources()
					.getString(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S)
			)
		);
		builder.setPositiveButton(
			String.format(getResources().getString(R.string.CP_CONFIRM_W)),
			(DialogInterface dialog, int id) ->
			{dialog.dismiss();
		});

		builder.create();
		builder.show();
	}

	private void showEditTextAndDismiss(EditText editText, DialogInterface dialog, int id) {
		// The text is read before dismissing so the typed value is shown.
		Toast.makeText(this,editText.getText().toString(),Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}

	Button btn14;
	Button btn15;

	@Override
	protected  void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solnolia_dialog);
		// 타이틀+내용+버튼2

		btn0 = findViewById(R.id.btn_0);
		btn0.setText("제목+내용+버튼2");
		btn0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn0 opens the title+message dialog, the handler named for btn9; button numbers
				// and handler names do not line up.
				Dialerlog_title_message_Btn();
			}
		});

		// 타이틀+내용+입력+버튼2
		btn1 = findViewById(R.id.btn_1);
		btn1.setText("제목+내용+입력+버튼2");

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn1 opens the edit dialog, the handler named for btn8.
				Dialerlog_title_message_edit_Btn();
			}
		});


		// 타이틀 없음 + 내용+버튼2
		btn2 = findViewById(R.id.btn_2);

		btn2.setText("제목 없음 + 내용+버튼2");
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_notitle_message_Btn();
			}
		});

		btn3 = findViewById(R.id.btn_3);
		btn3.setText("제목+내용+링크+체크박스+버튼");

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_title_message_checkboxlink_Btn();
			}
		});

		btn4 = findViewById(R.id.btn_4);
		btn4.setText("제목+내용+링크+버튼");

		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_title_message_link_Btn();
			}
		});



			btn5 = findViewById(R.id.btn_5);
			btn5.setText("제목+내용+체크박스+버튼");

			btn5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialerlog_title_message_checkbox_Btn();
				}
			});

		btn6 = findViewById(R.id.btn_6);
		btn6.setText(" 제목+이미지+메시지+버튼 ");

		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_title_message_image_Btn();
			}
		});



		btn7 = findViewById(R.id.btn_7);
		btn7.setText(" 제목+ 1 line +버튼 ");

		btn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn7 opens the one-line list, the handler named for btn0; the list samples sit
				// on btn7 and btn8.
				Dialerlog_1line_Btn();
			}
		});

		btn8 = findViewById(R.id.btn_8);
		btn8.setText(" 제목+ 2 line + 버튼 ");

		btn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_2line_Btn();
			}
		});

		btn9 = findViewById(R.id.btn_9);
		btn9.setText(" Spinner Loding + 버튼 ");
		btn9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn9 and btn10 cover the spinner with and without a cancel button.
				Dialerlog_Spinner_btn();
			}
		});

		btn10 = findViewById(R.id.btn_10);
		btn10.setText(" Spinner Loding ");

		btn10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_Spinner();
			}
		});

		btn11 = findViewById(R.id.btn_11);

		btn11.setText(" Progressbar working + 버튼 ");
		btn11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// btn11 and btn12 cover the progress dialog with and without a title.
				Dialerlog_ProgressBar_btn();
			}
		});

		btn12 = findViewById(R.id.btn_12);

		btn12.setText(" Progressbar ");

		btn12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialerlog_ProgressBar();
			}
		});

		btn13 =findViewById(R.id.btn_13);
		btn13.setText(" 제목 + 내용 + 이미지 + 체크 ");

		btn13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn13 opens the image-plus-checkbox dialog, the handler named for btn7.
				Dialerlog_title_message_image_check_Btn();
			}
		});
		btn14 = findViewById(R.id.btn_14);
		btn14.setText("FullScreen ProgressBar");
		btn14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// btn14 and btn15 cover the full-screen progress and rating dialogs, the latter
				// handler named for btn13.
				showFullScreenProgressDialog();
			}
		});

		btn15 = findViewById(R.id.btn_15);
		btn15.setText("별점 주러 가기");
		btn15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DiallogStarringBtn();
			}
		});
	}

		/**
		 * Full-screen progress with no buttons; nothing here dismisses it.
		 */
		public void showFullScreenProgressDialog(){
		SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(SolnoliaDialogTestActivity.this);
		builder.setType("fullscreen_progress");
		builder.make().show();
	}
}
