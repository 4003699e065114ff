/*
 * Sends the device a target step count taken from the user's stored text, falling back to 8000
 * when the text is null or empty.
 */
package com.melrenia.bizzaroheart.service;

import com.melrenia.bizzaroheart.tables.StepLimits;

class SetTargetStepsRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    SetTargetStepsRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        String targetSteps;
        // The null check comes first so that equals is never called on null.
        if (this.task.service.userInfo.getTargetStepsText() == null || this.task.service.userInfo.getTargetStepsText().equals("")) {
            System.out.println("设置目标步数  = 8000");
            this.task.service.sendCommand(BleCommandBuilder.buildTargetSteps(8000));
            return;
        }
        // The text must parse as an int; text that is not numeric makes parseInt throw
        // NumberFormatException.
        String steps = this.task.service.userInfo.getTargetStepsText();

        // Clamp to the allowed range, otherwise round down to whole thousands
        if (Integer.parseInt(steps) < StepLimits.minSteps) {
            targetSteps = String.valueOf(StepLimits.minSteps);
        } else if (Integer.parseInt(steps) > StepLimits.maxSteps) {
            targetSteps = String.valueOf(StepLimits.maxSteps);
        } else {
            // Example: 12345 gives 12345 / 1000 = 12, then 12 * 1000 = 12000. Values clamped to
            // the limits are sent without this rounding.
            targetSteps = "" + ((Integer.parseInt(steps) / 1000) * 1000);
        }
        System.out.println("设置目标步数  = " + targetSteps);
        this.task.service.sendCommand(BleCommandBuilder.buildTargetSteps(Integer.parseInt(targetSteps)));
    }
}
