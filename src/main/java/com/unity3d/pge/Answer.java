/*
 * Holds the result returned for one question: its identifiers, the chosen alternative, and two
 * flags that move in one direction. use() must come before convert(), and each sends its event
 * through UnityPge at most once. Both do nothing at all when the answer is invalid.
 */
package com.unity3d.pge;

import com.unity3d.pge.log.DeviceLog;

public class Answer {

    private final String _id;
    private final String _name;
    private final String _treatmentGroup;
    private final String _signature;
    private final Alternative _chosenAlternative;

    /**
     * Set once by use() and never cleared; convert() refuses to run until it is true.
     */
    private boolean _isUsed = false;
    private boolean _isConverted = false;

    public Answer(String id, String name, String treatmentGroup, String signature,
                  String chosenAlternativeName) {
        _id = id;
        _name = name;
        _treatmentGroup = treatmentGroup;
        _signature = signature;
        _chosenAlternative = new Alternative(chosenAlternativeName);
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _chosenAlternative.getName();
    }

    public String getTreatmentGroup() {
        return _treatmentGroup;
    }

    public String getId() {
        return _id;
    }

    public String getSignature() {
        return _signature;
    }

    public boolean isUsed() {
        return _isUsed;
    }

    public boolean isConverted() {
        return _isConverted;
    }

    public void use() {
        if(isValid()) {
            if (_isUsed) {
                DeviceLog.info("Answer has already been used. Doing nothing.");
            } else {
                // The flag is set before sending, so a repeat call only logs, whether or not
                // sendUseEvent actually sent anything.
                _isUsed = true;
                UnityPge.sendUseEvent(_id, _name, _chosenAlternative.getName());
            }
        }
    }

    public void convert() {
        if(isValid()) {
            if (!_isUsed) {
                DeviceLog.info("Answer has not been used yet. Cannot convert.");
            } else if (_isConverted) {
                DeviceLog.info("Answer has already been converted. Doing nothing.");
            } else {
                _isConverted = true;
                UnityPge.sendConvertEvent(_id, _name, _chosenAlternative.getName());
            }
        }
    }

    /**
     * An answer built by Question.sendDefaultAnswer has an empty id, so it fails here, and use()
     * or convert() on a default answer sends nothing. Treatment group and signature are not
     * checked.
     */
    public boolean isValid() {

        if(!isNotNullOrEmpty(_id))
            return false;

        if(!isNotNullOrEmpty(_name))
            return false;

        if(_chosenAlternative == null || !_chosenAlternative.isValid())
            return false;

        return true;
    }

    private boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
