/*
 * Collects a runner's details for entering a recorded run into a virtual race, and passes them
 * with the run and race ids to LogbookManager.submitToVirtual. onCreate reads runID and routeID
 * from the launching intent and asks LogbookManager to fill the race spinner and the shared races
 * list for that route. It then wires three listeners. Picking a race copies its id into a TextView
 * and shows or hides a custom question. Submitting runs validateForm, which marks missing fields
 * red and rewrites the button text. Cancel goes back to MainActivity.
 */
package com.elnorex.logbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.type.Race;

import java.util.ArrayList;

/**
 * Activity controller class for the Virtual Submission
 **/

public class SubmitToVirtualActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_virtual_submit);

        // Shared between getVirtualRaces, which fills it, and the spinner listener, which reads it
        // by position, so entry i of the spinner must match races.get(i).
        final ArrayList<Race> races = new ArrayList<>();
        final String runID, routeId;
        // The launching intent must carry extras with "runID" and "routeID"; without any extras
        // getExtras returns null and the next reads fail.
        Bundle extras = getIntent().getExtras();

        //Assign Variables
        //==================================
        runID = extras.getString("runID");
        routeId = extras.getString("routeID");
        final EditText firstNameEdit = findViewById(R.id.virtual_firstName);
        final EditText lastNameEdit = findViewById(R.id.virtual_lastName);
        final Spinner genderEdit = findViewById(R.id.virtual_gender);
        final EditText emailEdit = findViewById(R.id.virtual_email);
        final EditText dobEdit = findViewById(R.id.virtual_dob);
        final EditText bibEdit = findViewById(R.id.virtual_bib);
        final TextView raceId = findViewById(R.id.virtual_race_id);
        dobEdit.setText(null);

        final Spinner raceSpinner = findViewById(R.id.virtual_select_race_spinner);
        final TextView customTitle = findViewById(R.id.virtual_customTitle);
        final EditText customText = findViewById(R.id.virtual_customText);
        final Button submitVirtual = findViewById(R.id.virtual_race_button);
        final Button cancelButton = findViewById(R.id.virtual_race_cancel);

        //Get available Virtual Races for 'Select Race' drop down
        //=======================================================
        LogbookManager.getVirtualRaces(SubmitToVirtualActivity.this, raceSpinner, races, routeId);

        //On select of a race
        //================================================
        final SubmitToVirtualActivity activity = this;
        // The race id lives in a TextView rather than a field, so validateForm and the submit
        // click can read it like the other inputs.
        raceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                raceId.setText(races.get(pos).raceId);
                // A race with a non-empty customTitle shows its own question, using customText as
                // the hint. The answer box is cleared on every selection so an answer typed for
                // one race is not sent with another.
                if (races.get(pos).customTitle.length() > 0) {
                    customTitle.setVisibility(View.VISIBLE);
                    customText.setVisibility(View.VISIBLE);
                    customTitle.setText(races.get(pos).customTitle);
                    customText.setHint(races.get(pos).customText);
                    customText.setText("");
                } else {
                    customTitle.setVisibility(View.GONE);
                    customText.setVisibility(View.GONE);
                    customText.setText("");
                }
            }

            // With no race selected the id is emptied, and validateForm runs to refresh the field
            // colours and button text; it cannot return true because raceId is empty.
            public void onNothingSelected(AdapterView<?> parent) {
                raceId.setText("");
                validateForm(submitVirtual, firstNameEdit, lastNameEdit, raceId, genderEdit, dobEdit, bibEdit, emailEdit);
            }
        });

        //Submit Button functionality
        //===========================
        submitVirtual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (validateForm(submitVirtual, firstNameEdit, lastNameEdit, raceId, genderEdit, dobEdit, bibEdit, emailEdit)) {
                    // Spinner positions map to the sent value by index, so position 2 sends
                    // "Male". Position 0 becomes an empty string, which validateForm normally
                    // blocks while the spinner shows "Select".
                    String[] values = {"", "Female", "Male", "Other"};
                    String gender = values[genderEdit.getSelectedItemPosition()];
                    //submit run info to the server
                    LogbookManager.submitToVirtual(activity, submitVirtual,
                            firstNameEdit.getText().toString(),
                            lastNameEdit.getText().toString(),
                            raceId.getText().toString(),
                            gender,
                            dobEdit.getText().toString(),
                            emailEdit.getText().toString(),
                            bibEdit.getText().toString(),
                            customText.getText().toString(),
                            runID);
                }
            }
        });

        //Return to main Activity
        //====================================
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returntoMain();
            }
        });
    }


    //Validate form fields that are required to submit a run
    //=======================================================
    public Boolean validateForm(Button button, EditText firstNameEdit, EditText lastNameEdit, TextView raceId, Spinner genderEdit, EditText dobEdit, EditText bibEdit, EditText emailEdit) {
        // Checks run in a fixed order and stop at the first failure: first name, last name,
        // gender, then at least one of date of birth, bib or email, then date format. Fields that
        // pass are reset to normal colours as it goes, so only the first failing field shows red.
        if (firstNameEdit.getText().length() < 1) {
            firstNameEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            button.setText(getString(R.string.submitVirtual) + " - " + getString(R.string.submitTryAgain));
            return false;
        }
        firstNameEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));

        if (lastNameEdit.getText().length() < 1) {
            lastNameEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            button.setText(getString(R.string.submitVirtual) + " - " + getString(R.string.submitTryAgain));
            return false;
        }
        lastNameEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));

        //validate genderEdit
        if (genderEdit.getSelectedItem().toString().equals("Select")) {
            // Gender counts as missing while the selected item's text is exactly "Select", the
            // placeholder entry.
            genderEdit.setBackgroundColor(getResources().getColor(R.color.light_red, getTheme()));
            button.setText(getString(R.string.submitVirtual) + " - " + getString(R.string.submitTryAgain));
            return false;
        } else {
            genderEdit.setBackgroundColor(getResources().getColor(R.color.white, getTheme()));
        }

        //Need either, DOB, email or bib filled in to submit
        if (dobEdit.getText().length() < 1 && bibEdit.getText().length() < 1 && emailEdit.getText().length() < 1) {
            // Any one of the three is enough. An empty date of birth and bib with a filled email
            // passes, and only all three empty turns all of their hints red.
            dobEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            emailEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            bibEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            button.setText(getString(R.string.submitVirtual) + " - " + getString(R.string.submitTryAgain));
            return false;
        } else {
            dobEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));
            emailEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));
            bibEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));
        }
        //check if dob is valid
        if (dobEdit.getText().length() > 0 && !LogbookManager.isdateValid(dobEdit.getText().toString())) {
            // Only a non-empty date is format-checked, using LogbookManager.isdateValid. Unlike
            // the other failures, this one leaves the button text unchanged and colours the typed
            // text as well as the hint.
            dobEdit.setHintTextColor(getResources().getColor(R.color.red, getTheme()));
            dobEdit.setTextColor(getResources().getColor(R.color.red, getTheme()));
            return false;
        } else {
            dobEdit.setHintTextColor(getResources().getColor(R.color.grey, getTheme()));
            dobEdit.setTextColor(getResources().getColor(R.color.black, getTheme()));
        }

        // Reached only when every field passes. If the button already shows the failure text or
        // the stats title, the click returns to MainActivity and nothing is submitted.
        if (button.getText().equals(getString(R.string.submitFail)) || button.getText().equals(getString(R.string.title_activity_stats))) {
            returntoMain();
            return false;
        }

        //Make sure all fields are greater than 0 length
        if (firstNameEdit.getText().length() > 0 && lastNameEdit.getText().length() > 0 && raceId.getText().length() > 0 && genderEdit.getSelectedItem().toString().length() > 0 && (dobEdit.getText().length() > 0 || bibEdit.getText().length() > 0 || emailEdit.getText().length() > 0)) {
            // raceId is checked only here. With every other field valid but no race chosen, the
            // method falls through to false and leaves the button text as it was.
            button.setText(getString(R.string.submitVirtual));
            return true;
        }

        return false;
    }

    //Returns back to main interface
    //======================================
    public void returntoMain() {
        // finish removes this form from the back stack, so Back from MainActivity does not reopen
        // it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        System.out.println("finish");
    }

    public void returntoLogbook() {
        // Unlike returntoMain, this leaves the form open beneath LogbookRunActivity.
        Intent intent = new Intent(this, LogbookRunActivity.class);
        startActivity(intent);
    }

}
