/*
 * Collects personal details for an order in an alert dialog, then opens ChatActivity with them.
 * show() first finds a Google account email and appends it to the order text. It then inflates the
 * form and wires the positive button itself once the dialog is shown. Fields are checked in a
 * fixed order, and the first failing one shows a toast while the dialog stays open. Only when all
 * of them pass are the details formatted, joined to the order text and sent with the email to the
 * chat screen.
 */
package sk.selraren.ui.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import sk.selraren.app.R;
import sk.selraren.ui.ChatActivity;
import sk.selraren.utils.CommonUtilities;
import sk.selraren.utils.CustomValidator;

public class OrderDialog {

	private Context context;

	private String orderDescription;

	public OrderDialog(Context context, String description) {
		this.context = context;
		this.orderDescription = description;
	}

	public void show() {
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		String mail = null;
		// The email comes from the first account whose type is com.google, ignoring case; with no
		// such account it stays null and nothing is appended.
		for (Account account : accounts) {
			// TODO Handle many accounts...
			if (account.type.equalsIgnoreCase("com.google")) {
				mail = account.name;
				break;
			}
		}
		final String email = mail;

		if (email != null) {
			// This rewrites the field, so calling show() twice on one instance appends the email
			// twice.
			orderDescription = orderDescription + " ~ " + email;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout customLayout = (LinearLayout) inflater.inflate(R.layout.dialog_personal_info, null);

		// Null listeners here give plain buttons; the real positive handler is set in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.add_personal_data))
				.setView(customLayout)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, null).create();
			// getButton returns the button only after the dialog is shown, and replacing its click
			// listener there stops the default auto-dismiss, so invalid input keeps the form open.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dInterface) {
			            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			            b.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View view) {
			                	CustomValidator validator = new CustomValidator();
			                	
			                	// Adults count is checked first; each later field is read only
			                	// after the earlier ones pass.
			                	EditText adultsCountView = (EditText) customLayout.findViewById(R.id.adults_count);
			                    final String adultsCount = adultsCountView.getText().toString();
			                    if (!validator.validateAdultsCount(adultsCount)) {
			                    	Toast.makeText(context, context.getResources().getString(R.string.adults_count_validation_error), Toast.LENGTH_SHORT).show();
			                    	dialog.show();
			                    } else {
			                    	
			                    	EditText childrenAgesView = (EditText) customLayout.findViewById(R.id.children_ages);
			                        String childrenAges = childrenAgesView.getText().toString();
			                        // An empty children-ages field passes, since its pattern
			                        // allows zero characters.
			                        if (!validator.validateChildrenAges(childrenAges)) {
			                        	Toast.makeText(context, context.getResources().getString(R.string.children_ages_validation_error), Toast.LENGTH_SHORT).show();
			                        	dialog.show();
			                        } else {
			                        	
			                        	EditText phoneNumberView = (EditText) customLayout.findViewById(R.id.phone_number);
			                            final String phoneNumber = phoneNumberView.getText().toString();
			                            if (!validator.validatePhoneNumber(phoneNumber)) {
			                            	Toast.makeText(context, context.getResources().getString(R.string.phone_number_validation_error), Toast.LENGTH_SHORT).show();
			                            	dialog.show();
			                            } else {
			                            	
			                            	EditText customerNameView = (EditText) customLayout.findViewById(R.id.customer_name);
			                                String customerName = customerNameView.getText().toString();
			                                if (!validator.validateName(customerName)) {
			                                	Toast.makeText(context, context.getResources().getString(R.string.customer_name_validation_error), Toast.LENGTH_SHORT).show();
			                                	dialog.show();
			                                } else {			                            	
			                                
			                                    // Empty ages use one fixed phrase; otherwise the
			                                    // typed ages, such as 3, 7, are inserted as-is into
			                                    // another phrase.
			                                    if (TextUtils.isEmpty(childrenAges)) {
			                                    	childrenAges = context.getResources().getString(R.string.children_ages_empty);
			                                    } else {
			                                    	childrenAges = context.getResources().getString(R.string.children_ages_filled, childrenAges);
			                                    }
			                                
			                                	// The four values fill the format placeholders in
			                                	// this order, and the result is appended directly to
			                                	// the order text with no separator.
			                                	String additionalInfo = context.getString(R.string.order_description_additional, adultsCount, childrenAges, phoneNumber, customerName);
			                        	
			                                	// Dismissed explicitly because the replaced listener
			                                	// no longer closes the dialog.
			                                	dialog.dismiss();
			                                
			                                	Intent chat = new Intent(context, ChatActivity.class);
			                                	chat.putExtra(CommonUtilities.KEY_ORDER_DESCRIPTION, orderDescription + additionalInfo);
			                                	// The mail extra is null when no Google account was
			                                	// found.
			                                	chat.putExtra(CommonUtilities.KEY_MAIL, email);
			                                	context.startActivity(chat);
			                                }
			                            }
			                        }
			                    }
			                }
			            });
			    }
			});
		
		dialog.show();
	}

}
