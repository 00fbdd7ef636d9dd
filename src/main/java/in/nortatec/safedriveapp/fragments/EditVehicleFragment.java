/*
 * Edits the vehicle held in HomeActivity.currentVehicle. onCreateView binds the form, fills the
 * car-type spinner, and then setData copies the vehicle's fields and image into the views. Tapping
 * the photo offers camera, gallery or remove. The camera and gallery choices pass runtime
 * permission checks, and their activity results lead to a write-permission check and a crop that
 * leaves a 200x200 bitmap in imageBytes. Save validates four required fields and builds a fresh
 * VehicleModel. When internet is available, it posts that model as JSON through Ion. On a
 * non-error reply it replaces HomeActivity.currentVehicle, updates the local database and pops the
 * back stack.
 */
package in.nortatec.safedriveapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.adapters.AddVehicleSpinnerAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.models.SpinnerModel;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.FileUtils;
import in.nortatec.safedriveapp.utils.NetworkUtil;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick handles every tappable view by comparing the view's identity. The host activity must
 * implement OnFragmentInteractionListener, or attaching fails.
 */
public class EditVehicleFragment extends Fragment implements OnClickListener {

	/**
	 * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
	 * them back.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Set in onAttach and cleared in onDetach, so onButtonPressed reaches the host only while the
	 * fragment is attached.
	 */
	private OnFragmentInteractionListener mListener;

	private EditText carName;
	private EditText carMake;
	private EditText carModel;
	private EditText carColor;
	private EditText regNumber;
	private TextView yearOfManufacture;
	private EditText insurenceProvider;
	private TextView insurenceUpTo;
	private Spinner carType;
	private TextView errorCarType;
	private TextView errorCarName;
	private TextView errorCarMake;
	private TextView errorCarModel;
	private TextView errorCarColor;
	private TextView errorRegNumber;
	private TextView errorYearOfManufacture;
	private TextView errorInsurenceProvider;
	private TextView errorInsurenceUpto;
	private ImageView wrongCarname;
	private ImageView wrongCarType;
	private ImageView wrongCarMake;
	private ImageView wrongCarModel;
	private ImageView wrongCarColor;
	private ImageView wrongRegNumber;
	private ImageView wrongYearOfManufacture;
	private ImageView wrongInsurenceProvider;
	private ImageView wrongInsuranceUpto;
	private ImageView profilePic;
	private ImageView backBtn;

	private ImageView infoIMEI;
	private ImageView infoSerial;
	private ImageView infoSim;

	/**
	 * Device identifier fields. saveAndValidate requires all three to be non-blank and sends them
	 * untrimmed.
	 */
	private TextView IMEINumber;
	private TextView simNumber;
	private TextView serialNumber;

	private ImageView saveBtn;
	private TextView errorIMEI;
	private TextView errorSerial;
	private TextView errorSim;

	private LinearLayout progressLayout;

	/**
	 * Backing list for the car-type spinner. Position 0 is a prompt entry with no image, and
	 * saveAndValidate treats that position as "no type chosen".
	 */
	public ArrayList<SpinnerModel> CustomListViewValuesArr = new ArrayList<SpinnerModel>();
	/**
	 * Request codes for startActivityForResult, routed in onActivityResult. They share a number
	 * space only with each other, not with the permission codes below.
	 */
	private final static int PICK_FROM_CAMERA = 1;
	private final static int CROP_FROM_CAMERA = 2;
	private final static int PICK_FROM_FILE = 3;

	/**
	 * Image the crop step works on: the camera's temp.jpg file, or the picked gallery file. doCrop
	 * passes it to the crop activity, and the crop result handler decodes it when no inline bitmap
	 * comes back.
	 */
	private Uri imageUri;

	AddVehicleSpinnerAdapter adapter;

	/**
	 * Permission request codes. onRequestPermissionsResult switches on the literal values 3, 4 and
	 * 5, so changing a value here also needs the matching case changed.
	 */
	static int PERMISSION_REQUEST_CAMERA = 3;
	static int PERMISSION_REQUEST_GALLERY = 4;
	static int PERMISSION_REQUEST_SAVE = 5;

	/**
	 * Turns a picked date into the display form. DatePicker months start at 0, so picking 5 March
	 * 2020 arrives as (2020, 2, 5). It becomes "5/3/2020", which parses and is then formatted as
	 * "05 March 2020" in the default locale.
	 */
	DatePickerDialog.OnDateSetListener ondateOfManufacture = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Shift the zero-based picker month to the 1–12 range that the "MM" pattern expects.
			monthOfYear = monthOfYear + 1;
			String date = dayOfMonth + "/" + monthOfYear + "/" + year;

			// For parsing, SimpleDateFormat accepts single-digit day and month values like "5/3",
			// so the unpadded string built above parses.
			SimpleDateFormat currentFormater = new SimpleDateFormat("dd/MM/yyyy");
			Date dateObj = null;
			try {
				dateObj = currentFormater.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			SimpleDateFormat newFormater = new SimpleDateFormat("dd MMMM yyyy");
			String newDateStr = newFormater.format(dateObj);
			yearOfManufacture.setText(newDateStr);
		}
	};

	/**
	 * Same day/month/year conversion as ondateOfManufacture, but the result is written to the
	 * insured-upto field.
	 */
	DatePickerDialog.OnDateSetListener ondateInsuredUpto = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			monthOfYear = monthOfYear + 1;
			String date = dayOfMonth + "/" + monthOfYear + "/" + year;

			SimpleDateFormat currentFormater = new SimpleDateFormat("dd/MM/yyyy");
			Date dateObj = null;
			try {
				dateObj = currentFormater.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			SimpleDateFormat newFormater = new SimpleDateFormat("dd MMMM yyyy");
			String newDateStr = newFormater.format(dateObj);
			insurenceUpTo.setText(newDateStr);
		}
	};

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment EditVehicleFragment.
	 */
	public static EditVehicleFragment newInstance(String param1, String param2) {
		// Keeping the strings in the arguments bundle lets the framework restore them when it
		// recreates the fragment.
		EditVehicleFragment fragment = new EditVehicleFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public EditVehicleFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null when the fragment was built with the plain constructor rather
		// than newInstance.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_edit_vehicle, container,
				false);

		profilePic = (ImageView) view.findViewById(R.id.car_image);
		IMEINumber = (TextView) view.findViewById(R.id.imei);
		serialNumber = (TextView) view.findViewById(R.id.serial_number);
		simNumber = (TextView) view.findViewById(R.id.sim_number);
		saveBtn = (ImageView) view.findViewById(R.id.btn_save);
		errorIMEI = (TextView) view.findViewById(R.id.error_imei);
		errorSerial = (TextView) view.findViewById(R.id.error_serialnumber);
		errorSim = (TextView) view.findViewById(R.id.error_sim_number);
		infoIMEI = (ImageView) view.findViewById(R.id.imei_info);
		infoSerial = (ImageView) view.findViewById(R.id.serialnumber_info);
		infoSim = (ImageView) view.findViewById(R.id.simnumber_info);
		carName = (EditText) view.findViewById(R.id.car_name);
		carMake = (EditText) view.findViewById(R.id.car_make);
		carModel = (EditText) view.findViewById(R.id.car_model);
		carColor = (EditText) view.findViewById(R.id.car_color);
		regNumber = (EditText) view.findViewById(R.id.reg_no);
		yearOfManufacture = (TextView) view
				.findViewById(R.id.year_of_manufacture);
		insurenceProvider = (EditText) view
				.findViewById(R.id.insurence_provider);
		insurenceUpTo = (TextView) view.findViewById(R.id.insured_upto);
		carType = (Spinner) view.findViewById(R.id.car_type);
		wrongCarname = (ImageView) view.findViewById(R.id.wrong_car_name);
		wrongCarType = (ImageView) view.findViewById(R.id.wrong_vehicle_type);
		wrongCarMake = (ImageView) view.findViewById(R.id.wrong_car_make);
		wrongCarModel = (ImageView) view.findViewById(R.id.wrong_car_model);
		wrongCarColor = (ImageView) view.findViewById(R.id.wrong_car_color);
		wrongRegNumber = (ImageView) view
				.findViewById(R.id.wrong_registration_number);
		wrongYearOfManufacture = (ImageView) view
				.findViewById(R.id.wrong_year_of_manufacture);
		wrongInsurenceProvider = (ImageView) view
				.findViewById(R.id.wrong_insurenceProvider);
		wrongInsuranceUpto = (ImageView) view
				.findViewById(R.id.wrong_insuredUpto);
		errorCarName = (TextView) view.findViewById(R.id.error_car_name);
		errorCarType = (TextView) view.findViewById(R.id.error_car_type);
		errorCarMake = (TextView) view.findViewById(R.id.error_car_make);
		errorCarModel = (TextView) view.findViewById(R.id.error_car_model);
		errorCarColor = (TextView) view.findViewById(R.id.error_car_color);
		errorRegNumber = (TextView) view
				.findViewById(R.id.error_registration_number);
		errorYearOfManufacture = (TextView) view
				.findViewById(R.id.error_year_of_manufacture);
		errorInsurenceProvider = (TextView) view
				.findViewById(R.id.error_insurance_provider);
		errorInsurenceUpto = (TextView) view.findViewById(R.id.error_insured_upto);
		progressLayout = (LinearLayout) view.findViewById(R.id.loaderlayout);

		backBtn = (ImageView) view.findViewById(R.id.btn_back);

		// Every one of these views is handled by this fragment's onClick, which tells them apart
		// by reference.
		infoIMEI.setOnClickListener(this);
		infoSerial.setOnClickListener(this);
		infoSim.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		yearOfManufacture.setOnClickListener(this);
		insurenceUpTo.setOnClickListener(this);
		profilePic.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		carType.setSelection(0);

		// The adapter is built over CustomListViewValuesArr, so the list has to be filled first.
		// setData selects the spinner by index in R.array.vehicle_types, so that array's order
		// must match this list's order.
		setSpinnerData();
		Resources res = getResources();
		adapter = new AddVehicleSpinnerAdapter(getActivity(),
				R.layout.vehicle_spinner_rows, CustomListViewValuesArr, res);

		carType.setAdapter(adapter);

		// Hides the keyboard as the spinner is touched. Returning false lets the spinner still
		// handle the touch and open its dropdown.
		carType.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getApplicationContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(carName.getWindowToken(), 0);
				return false;
			}

		});

		// The identifier error labels start hidden; saveAndValidate shows them when a field is
		// blank.
		errorIMEI.setVisibility(View.GONE);
		errorSerial.setVisibility(View.GONE);
		errorSim.setVisibility(View.GONE);
		// Runs after the adapter is attached, so setData's spinner position refers to real
		// entries.
		setData();
		InputMethodManager imm = (InputMethodManager) this.getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(carName.getWindowToken(), 0);
		return view;
	}

	/**
	 * Fills the form from the static HomeActivity.currentVehicle, which must be non-null here.
	 * Date fields get the stored strings as they are, without reformatting.
	 */
	private void setData() {
		VehicleModel vehicle = HomeActivity.currentVehicle;
		carName.setText(vehicle.getVehicleName());
		carMake.setText(vehicle.getVehicleMake());
		carModel.setText(vehicle.getVehicleModel());
		carColor.setText(vehicle.getVehicleColor());
		regNumber.setText(vehicle.getRegNo());
		insurenceProvider.setText(vehicle.getInsurenceProvider());
		simNumber.setText(vehicle.getSimNumber());
		serialNumber.setText(vehicle.getSerialNumber());
		IMEINumber.setText(vehicle.getIMEINumber());
		yearOfManufacture.setText(vehicle.getYearOfManufacture());
		insurenceUpTo.setText(vehicle.getInsurenceUpto());
		// The local carType holds the type label and shadows the spinner field, which is reached
		// through this.carType.
		String carType = vehicle.getVehicleType();
		if (carType != null) {
			String[] myResArray = getResources().getStringArray(
					R.array.vehicle_types);
			List<String> types = Arrays.asList(myResArray);
			this.carType.setSelection(types.indexOf(carType));
		}
		// setting Image
		if (vehicle.getVehicleImage() != null) {
			byte[] imageBytes = vehicle.getVehicleImage();
			Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0,
					imageBytes.length);
			if (bm != null) {
				profilePic.setImageBitmap(bm);
			}
		}
	}

	/**
	 * Forwards to the host only while attached; after onDetach the call does nothing.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity has to implement the callback interface, otherwise attaching throws a
		// RuntimeException naming that context.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference means a detached fragment keeps no link to its former activity.
		mListener = null;
	}

	/****** Function to set data in ArrayList *************/
	private void setSpinnerData() {

		// Prompt entry at index 0 with no image. The labels of the later entries are what
		// saveAndValidate stores and sends as vehicleType.
		final SpinnerModel prompt = new SpinnerModel();
		prompt.setLabel("Car Type");
		CustomListViewValuesArr.add(prompt);

		final SpinnerModel hatchback = new SpinnerModel();
		hatchback.setLabel("Hatchback");
		hatchback.setImage(R.drawable.hatchback_dialog);
		CustomListViewValuesArr.add(hatchback);

		final SpinnerModel sedan = new SpinnerModel();
		sedan.setLabel("Sedan");
		sedan.setImage(R.drawable.sedan_dialog);
		CustomListViewValuesArr.add(sedan);

		final SpinnerModel suv = new SpinnerModel();
		suv.setLabel("SUV");
		suv.setImage(R.drawable.suv_dialog);
		CustomListViewValuesArr.add(suv);

	}

	/**
	 * Opens DatePickerFragment preset to today. Calendar.MONTH is zero-based like DatePicker, so
	 * it passes through unchanged. Unlike the insurance picker, no minimum date is set, so past
	 * dates can be chosen.
	 */
	private void showDateOfManufacturePicker() {

		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondateOfManufacture);
		date.show(getFragmentManager(), "Date Picker");
	}

	/**
	 * Opens a platform DatePickerDialog preset to today, with an inline listener that does the
	 * same d/M/yyyy to "dd MMMM yyyy" conversion.
	 */
	private void showInsuredUpToPicker() {

		final Calendar calender = Calendar.getInstance();
		int mYear = calender.get(Calendar.YEAR);
		int mMonth = calender.get(Calendar.MONTH);
		int mDay = calender.get(Calendar.DAY_OF_MONTH);

		// Launch Date Picker Dialog
		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Display Selected date in textbox
						monthOfYear = monthOfYear + 1;
						String date = dayOfMonth + "/" + monthOfYear + "/"
								+ year;

						SimpleDateFormat currentFormater = new SimpleDateFormat(
								"dd/MM/yyyy");
						Date dateObj = null;
						try {
							dateObj = currentFormater.parse(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						SimpleDateFormat newFormater = new SimpleDateFormat(
								"dd MMMM yyyy");
						String newDateStr = newFormater.format(dateObj);

						insurenceUpTo.setText(newDateStr);
					}
				}, mYear, mMonth, mDay);
		// The minimum is the current instant, so an insurance end date in the past cannot be
		// picked.
		dpd.getDatePicker().setMinDate(calender.getTimeInMillis());
		dpd.show();
	}

	/**
	 * Hides the keyboard before every click is handled, then dispatches by which view was tapped.
	 * All three info icons show the same message.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) this.getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(carName.getWindowToken(), 0);
		if (v == saveBtn) {
			saveAndValidate();

		} else if (v == insurenceUpTo) {
			showInsuredUpToPicker();
		} else if (v == yearOfManufacture) {
			showDateOfManufacturePicker();
		} else if (v == infoIMEI) {
			showInfo();
		} else if (v == infoSerial) {
			showInfo();
		} else if (v == infoSim) {
			showInfo();
		} else if (v == backBtn) {

			// Leaves the screen without saving; any edits and a picked image are discarded with
			// the fragment.
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (v == profilePic) {

			// Image-source dialog. Each button starts its flow and then dismisses the dialog. The
			// permission prompt or the launched activity appears on its own, so dismissing right
			// away does not cancel it.
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.image_select);

			Button cameraButton = (Button) dialog.findViewById(R.id.camera);
			cameraButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					askForCameraPermission();
					dialog.dismiss();

				}
			});

			Button galleryButton = (Button) dialog.findViewById(R.id.Gallery);
			galleryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					askForGalleryPermission();
					dialog.dismiss();

				}
			});

			Button removeButton = (Button) dialog
					.findViewById(R.id.remove_image);
			removeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the preview and marks the image as removed for the next save.
					removeImage();
					dialog.dismiss();

				}
			});
			dialog.show();
		}
	}

	/**
	 * Both items carry the anchor view's id as their item id, so only the title tells them apart.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Context Menu");
		menu.add(0, v.getId(), 0, "Gallery");
		menu.add(0, v.getId(), 0, "camera");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles other than the two added above return false so other handlers can take the item.
		if (item.getTitle() == "Gallery")
			openGallery(item.getItemId());
		else if (item.getTitle() == "camera")
			openCamera(item.getItemId());
		else
			return false;
		return true;
	}

	/**
	 * Both branches start a picker whose result arrives as PICK_FROM_FILE. API levels below 19 use
	 * GET_CONTENT, and later ones use ACTION_PICK on external images.
	 */
	private void openGallery(int itemId) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_FROM_FILE);
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_FROM_FILE);
		}
	}

	/**
	 * Wraps FileUtils' GET_CONTENT intent in a chooser. If no app can handle it, the exception is
	 * caught and nothing further happens.
	 */
	private void showChooser() {
		// Use the GET_CONTENT intent from the utility class
		Intent target = FileUtils.createGetContentIntent();
		// Create the chooser Intent
		Intent intent = Intent.createChooser(target, "Choose Image");
		try {
			startActivityForResult(intent, PICK_FROM_FILE);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Asks the camera app to write a full-size photo to temp.jpg in external storage. The camera
	 * result itself carries no image, which is why the PICK_FROM_CAMERA handler ignores the
	 * returned data.
	 */
	private void openCamera(int itemId) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "img_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg"));
		File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		// imageUri must name the same file as EXTRA_OUTPUT, because doCrop later hands imageUri to
		// the crop activity as its input.
		imageUri = Uri.fromFile(f);
		try {
			startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds activities for the crop action. With none, it shows a toast and stops. Otherwise it
	 * sends imageUri to the first match, asking for a square 1:1 crop scaled to 200x200, with the
	 * bitmap returned inline ("return-data") and also written to temp.jpg. Its result comes back
	 * as CROP_FROM_CAMERA; any exception shows a generic toast.
	 */
	private void doCrop() {
		File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");

			List<ResolveInfo> list = getActivity().getPackageManager()
					.queryIntentActivities(intent, 0);

			int size = list.size();

			if (size == 0) {
				Toast.makeText(getActivity(), "Can not find image crop app",
						Toast.LENGTH_SHORT).show();

				return;
			} else {
				intent.setData(imageUri);

				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", true);
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(f));
				// The copy gets an explicit component, so the first resolved crop activity
				// receives it directly, without a chooser.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);
				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));

				startActivityForResult(i, CROP_FROM_CAMERA);
			}
		} catch (Exception ex) {
			Toast.makeText(getActivity(),
					"Unexpected error occured.Please try again.",
					Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}

	private Bitmap propicBitmap = null;

	/**
	 * Only RESULT_OK is handled, so a cancelled camera, picker or crop leaves everything
	 * unchanged. The image steps only update the preview and imageBytes; nothing is stored until
	 * Save succeeds.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CROP_FROM_CAMERA:

				// Prefers the inline "data" bitmap from the crop app. Either way the bitmap is
				// rescaled to 200x200 before Utils.getBytes turns it into the bytes that will be
				// saved.
				Bundle extras = data.getExtras();
				if (extras != null && extras.getParcelable("data") != null) {
					Bitmap photobitmap = extras.getParcelable("data");
					propicBitmap = photobitmap;
					Bitmap croppedBitmap = Bitmap.createScaledBitmap(
							propicBitmap, 200, 200, true);
					imageBytes = Utils.getBytes(croppedBitmap);
					profilePic.setImageBitmap(croppedBitmap);
					if (imageUri != null) {
						File f = new File(imageUri.getPath());
					}
				} else {
					// Fallback for crop apps that return no inline bitmap: decode the file at
					// imageUri, if it exists, at full 32-bit colour.
					if (imageUri != null) {
						File f = new File(imageUri.getPath());
						if (f.exists()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							Bitmap bitmap = BitmapFactory.decodeFile(
									imageUri.getPath(), options);
							Bitmap croppedBitmap = Bitmap.createScaledBitmap(
									bitmap, 200, 200, true);
							imageBytes = Utils.getBytes(croppedBitmap);
							profilePic.setImageBitmap(croppedBitmap);
						}
					}
				}

				break;
			// The photo is already in temp.jpg. Cropping needs write access to external storage,
			// so the flow goes through the save-permission check first.
			case PICK_FROM_CAMERA:
				askForSavePermission();

				break;

			// Resolves the picked content Uri to a file path through FileUtils and keeps it only
			// when FileUtils reports it as local. imageUri is then rebuilt from that file before
			// the crop step. Any exception here is printed and the crop is skipped.
			case PICK_FROM_FILE:
				try {
					imageUri = data.getData();
					String path = FileUtils.getPath(getActivity(), imageUri);
					File file = null;
					if (path != null && FileUtils.isLocal(path)) {
						file = new File(path);
					}
					imageUri = FileUtils.getUri(file);

					askForSavePermission();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			}
		}

	}

	/**
	 * Common entry to cropping from askForSavePermission and from a granted save permission, with
	 * the same toast on failure as doCrop.
	 */
	private void doCropping() {
		try {
			doCrop();
		} catch (Exception ex) {
			Toast.makeText(getActivity(),
					"Unexpected error occured.Please try again.",
					Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Only the IMEI, SIM, serial and car-name fields are required; the other fields may be empty.
	 * Example: a blank IMEI and a name of "  " show both errors and return false, and nothing is
	 * sent. The vehicle id is set to the car name.
	 */
	private boolean saveAndValidate() {
		boolean isValidated = true;

		// Only the error views of the four checked fields are reset, so each save attempt shows
		// just that attempt's failures.
		errorIMEI.setVisibility(View.GONE);
		errorSerial.setVisibility(View.GONE);
		errorSim.setVisibility(View.GONE);
		errorCarName.setVisibility(View.GONE);
		wrongCarname.setVisibility(View.GONE);

		String imeiNumber = this.IMEINumber.getText().toString();
		String simNumber = this.simNumber.getText().toString();
		String serialNumber = this.serialNumber.getText().toString();
		String carName = this.carName.getText().toString().trim();
		String carMake = this.carMake.getText().toString().trim();
		String carModel = this.carModel.getText().toString().trim();
		String carColor = this.carColor.getText().toString().trim();
		String regNumber = this.regNumber.getText().toString().trim();
		String yearOfManufacture = this.yearOfManufacture.getText().toString()
				.trim();
		String insurenceProvider = this.insurenceProvider.getText().toString()
				.trim();
		String insuredUpTo = this.insurenceUpTo.getText().toString().trim();

		SpinnerModel carTypeModel = new SpinnerModel();

		// Position 0 is the prompt entry, which becomes an empty type label instead of "Car Type".
		if (this.carType.getSelectedItemPosition() > 0) {
			carTypeModel = (SpinnerModel) this.carType.getSelectedItem();
		} else {
			carTypeModel.setLabel("");
		}

		String carType = carTypeModel.getLabel();

		if (imeiNumber.trim().length() == 0) {
			isValidated = false;
			errorIMEI.setVisibility(View.VISIBLE);
		}

		if (simNumber.trim().length() == 0) {
			isValidated = false;
			errorSim.setVisibility(View.VISIBLE);
		}
		if (serialNumber.trim().length() == 0) {
			isValidated = false;
			errorSerial.setVisibility(View.VISIBLE);
		}

		if (carName.length() == 0) {
			isValidated = false;
			errorCarName.setVisibility(View.VISIBLE);
			wrongCarname.setVisibility(View.VISIBLE);
		}

		if (isValidated) {
			VehicleModel vehicle = new VehicleModel();
			vehicle.setIMEINumber(imeiNumber);
			vehicle.setSimNumber(simNumber);
			vehicle.setSerialNumber(serialNumber);
			vehicle.setVehicleName(carName);
			vehicle.setVehicleMake(carMake);
			vehicle.setVehicleModel(carModel);
			vehicle.setVehicleColor(carColor);
			vehicle.setVehicleId(carName);
			vehicle.setRegNo(regNumber);
			vehicle.setVehicleType(carType);
			vehicle.setYearOfManufacture(yearOfManufacture);
			vehicle.setInsurenceProvider(insurenceProvider);
			vehicle.setInsurenceUpto(insuredUpTo);
			// imageBytes stays null when no image was picked or removed in this session, so the
			// current vehicle's image is carried over. A zero-length array from removeImage is
			// non-null and replaces it.
			if (imageBytes != null) {
				vehicle.setVehicleImage(imageBytes);
			} else {
				vehicle.setVehicleImage(HomeActivity.currentVehicle.getVehicleImage());
			}
			vehicle.setIsDefault(0);
			isValidated = true;

			// Without internet access the form passes validation but no request is made, and the
			// screen stays open.
			if (NetworkUtil.hasInternetAccess(getActivity())) {
				// The user id sent to the server is the value Utils keeps under "Email".
				String userId = Utils.getDefaults("Email", getActivity());
				JsonObject json = new JsonObject();

				json.addProperty("userId", userId);
				json.addProperty("IMEINumber", vehicle.getIMEINumber());
				json.addProperty("simNumber", vehicle.getSimNumber());
				json.addProperty("serialNumber", vehicle.getSerialNumber());
				json.addProperty("vehicleName", vehicle.getVehicleName());
				json.addProperty("vehicleType", vehicle.getVehicleType());
				json.addProperty("vehicleMake", vehicle.getVehicleMake());
				json.addProperty("vehicleModel", vehicle.getVehicleModel());
				json.addProperty("vehicleColor", vehicle.getVehicleColor());
				json.addProperty("vehicleNumber", vehicle.getRegNo());
				json.addProperty("yearOfManufacture",
						vehicle.getYearOfManufacture());
				json.addProperty("insurenceProvider",
						vehicle.getInsurenceProvider());
				json.addProperty("insurenceUpto", vehicle.getInsurenceUpto());
				// Base64.DEFAULT inserts line breaks every 76 characters into the encoded image.
				if (vehicle.getVehicleImage() != null) {
					String encodedImage = Base64.encodeToString(
							(vehicle.getVehicleImage()), Base64.DEFAULT);
					json.addProperty("vehicleImage", encodedImage);
				}

				editVehicleAsyncTask(vehicle, json);

			}
		}

		return isValidated;
	}

	/**
	 * Shows one shared hint for all three identifier fields; its button only closes the dialog.
	 */
	private void showInfo() {
		Dialog dlg = new AlertDialog.Builder(getActivity())
				.setMessage(
						"Please refer the Warranty Card for IMEI/Serial/Phone number")
				.setPositiveButton("GOT IT",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

		dlg.show();
	}

	/**
	 * Shows a loader and posts the JSON to BASE_URL plus "editVehicleV2", with spaces in the URL
	 * escaped as %20. It returns at once; the outcome is handled only in the Ion callback.
	 */
	private boolean editVehicleAsyncTask(final VehicleModel vehicle, JsonObject json) {
		boolean editVehicleSuccessfull = false;
		Utils.showLoader(getActivity(), "Saving Vehicle...");

		final VehicleModel currentVehicle = vehicle;

		String URL = UrlConstants.BASE_URL + "editVehicleV2";
		System.out.println(URL);

		URL = URL.replaceAll(" ", "%20");
		System.out.println(URL);

		Ion.with(getActivity()).load(URL).setJsonObjectBody(json)
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception exception, JsonObject result) {
						// The loader is hidden before the isAdded check, so it is dismissed even
						// if the user has already left this screen. The check then keeps
						// getActivity() non-null for the code below.
						Utils.hideLoader();
						if (!isAdded()) return;
						if (result != null) {
							try {
								JSONObject response = new JSONObject(result
										.toString());
								// A "status" of "Error", in any letter case, shows the server's
								// message and keeps the form open. Any other status counts as
								// success. A reply without "status" throws and is only printed.
								if (response.getString("status")
										.equalsIgnoreCase("Error")) {
									Utils.showDialogOk("Error",
											response.getString("message"),
											getActivity());
								} else {
									// Order on success: replace the in-memory current vehicle,
									// persist it through DatabaseHelper, then close this screen.
									HomeActivity.currentVehicle = currentVehicle;
									DatabaseHelper dbHelper = new DatabaseHelper(
											getActivity());
									dbHelper.updateVehicleData(currentVehicle);
									getActivity().getSupportFragmentManager()
											.popBackStack();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A null result means the request failed or the reply was not JSON; a
							// generic API error dialog is shown.
							String message = getString(R.string.api_error_msg);
							Utils.showDialogOk("", message, getActivity());
						}
					}
				});

		return editVehicleSuccessfull;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Hides the keyboard whenever the fragment resumes, using the root view's window token.
	 */
	@Override
	public void onResume() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onResume();
	}

	/**
	 * Image to save: null means unchanged, a zero-length array means removed, and anything else is
	 * a new 200x200 bitmap from Utils.getBytes.
	 */
	private byte[] imageBytes;

	/**
	 * camera permission
	 */
	private void askForCameraPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(
						getActivity(), Manifest.permission.CAMERA)) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							getActivity());
					builder.setTitle("Camera access needed");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setMessage("please confirm Camera access");
					builder.setOnDismissListener(new OnDismissListener() {
						@Override
						@TargetApi(Build.VERSION_CODES.M)
						public void onDismiss(DialogInterface dialog) {
							// Calling the fragment's requestPermissions delivers the result to
							// this fragment's onRequestPermissionsResult rather than only to the
							// activity.
							requestPermissions(new String[] {
									Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
						}
					});
					builder.show();
				} else {
					requestPermissions(new String[] {
							Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
				}

			} else {
				getCameraIntent();
			}
		} else {
			getCameraIntent();
		}
	}

	/**
	 * The camera flow does not depend on the item id, so 0 is passed.
	 */
	private void getCameraIntent() {
		openCamera(0);
	}

	/**
	 * Same permission pattern as the camera, but for READ_EXTERNAL_STORAGE with code 4; it leads
	 * to the FileUtils chooser.
	 */
	private void askForGalleryPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat
					.checkSelfPermission(getActivity(),
							Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat
						.shouldShowRequestPermissionRationale(getActivity(),
								Manifest.permission.READ_EXTERNAL_STORAGE)) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							getActivity());
					builder.setTitle("Gallery access needed");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setMessage("please confirm Gallery access");
					builder.setOnDismissListener(new OnDismissListener() {
						@Override
						@TargetApi(Build.VERSION_CODES.M)
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_REQUEST_GALLERY);
						}
					});
					builder.show();
				} else {
					requestPermissions(new String[] {
							Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_REQUEST_GALLERY);
				}

			} else {
				showChooser();
			}
		} else {
			showChooser();
		}
	}

	/**
	 * Same pattern for WRITE_EXTERNAL_STORAGE with code 5, because the crop step writes temp.jpg
	 * to external storage. When granted, or on older versions, cropping starts.
	 */
	private void askForSavePermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat
					.checkSelfPermission(getActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat
						.shouldShowRequestPermissionRationale(getActivity(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							getActivity());
					builder.setTitle("Save access needed");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setMessage("please confirm File Save access");
					builder.setOnDismissListener(new OnDismissListener() {
						@Override
						@TargetApi(Build.VERSION_CODES.M)
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_SAVE);
						}
					});
					builder.show();
				} else {
					requestPermissions(new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_SAVE);
				}

			} else {
				doCropping();
			}
		} else {
			doCropping();
		}
	}

	/**
	 * Each request asks for a single permission, so only grantResults[0] is checked. A denial
	 * shows a toast and ends that image flow.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getCameraIntent();
			} else {
				Toast.makeText(getActivity(), "No permission for camera", Toast.LENGTH_SHORT).show();
			}
			return;

		}
		case 4: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showChooser();
			} else {
				Toast.makeText(getActivity(), "No permission for gallery",
						Toast.LENGTH_SHORT).show();
			}

			return;

		}
		case 5: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doCropping();
			} else {
				Toast.makeText(getActivity(), "No permission for save images",
						Toast.LENGTH_SHORT).show();
			}

			return;

		}

		}
	}

	/**
	 * Shows the default picture and stores a zero-length array, which saveAndValidate treats as
	 * non-null and so sends in place of the current image.
	 */
	private void removeImage() {
		profilePic.setImageResource(R.drawable.default_hatchback);
		imageBytes = new byte[0]; // saved as no image
	}
}
