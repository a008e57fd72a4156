package com.meldavo.ngenuity.activities

/**
 * Read from ARGS_ACTION_TYPE to choose between creating and loading a preset.
 */
enum class EqCurveTypes {
    Add,// user add a new preset
    Edit// user edit exist preset
}
